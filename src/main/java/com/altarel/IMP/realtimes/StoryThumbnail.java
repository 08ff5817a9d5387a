/*
 * Renders a story preview bitmap, 896×504 unless resized, with the title and an optional subtitle
 * drawn over either a loaded image or a bundled background asset. The result can be saved as PNG
 * or returned as PNG bytes. generateBitmap must run first: it loads and crops the source image,
 * picks the base bitmap and background colour, and draws the text into the image field. saveAsPng,
 * createPrerollUrl and toPngBytes all read that field. Font sizes, line breaks and text positions
 * are all derived from the current width and height.
 */
package com.altarel.IMP.realtimes;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageRequestOptions;
import com.altarel.IMP.imagemanager.ImageResult;
import com.altarel.IMP.ui.application.AppState;
import com.altarel.IMP.ui.text.DownloadedFont;
import com.altarel.IMP.ui.text.DownloadedFontCatalog;
import com.altarel.IMP.ui.text.TextAlignment;
import com.altarel.realtimes.photoutils.PhotoUtils;
import com.altarel.util.URL;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.media4.BitmapResizer;
import logging.Logger;
import common.PathUtils;
import settings.AppSettings;

/**
 * Class to generate thumbnail used as preview of a story. 
 */
public class StoryThumbnail
{
    private URL imageUrl;   // image for the thumbnail
    private int width;      // width of the thumbnail
    private int height;     // height of the thumbnail
    private String title;   // title of the story
    private String subtitle; // subtitle of the story
    private TextAlignment alignment; // text alignment
    /**
     * Loaded source image after any cropping; null when there is no URL or loading fails.
     */
    private Bitmap thumbnail;   // thumbnail bitmap
    /**
     * Null until generateBitmap assigns it.
     */
    private Bitmap image;       // composed output bitmap
    private int textColor;
    /**
     * Set in generateBitmap: transparent over the asset background, the fallback colour when an
     * image loaded, and the theme default otherwise.
     */
    private int backgroundColor;
    /**
     * 0 means no downloaded font, so the default typeface is kept.
     */
    private int fontId;
    private int fallbackColor;

    private final ImageRequestOptions imageOptions;

    public StoryThumbnail(URL imageUrl, Theme theme)
    {
        this(imageUrl, theme.getTitle(), theme.getSubtitle(), theme.getTextAlignment(), theme.getFontId(), theme.getFallbackColor());
    }

    public StoryThumbnail(URL imageUrl, String textTitle, String textSubTitle, TextAlignment alignment, int fontId, int fallColor)
    {
        this.imageUrl = imageUrl;
        // Default 16:9 size; setWidth and setHeight can change it before generateBitmap.
        this.width = 896;
        this.height = 504;
        this.subtitle = textSubTitle != null ? textSubTitle : "";
        this.title = textTitle != null ? textTitle : "";
        this.alignment = alignment;
        this.fontId = fontId;
        this.fallbackColor = fallColor;
        this.thumbnail = null;

        this.textColor = Theme.DEFAULT_TEXT_COLOR;
        this.imageOptions = new ImageRequestOptions();
        this.imageOptions.setScaleMode(5);
        this.imageOptions.setColorMode(0);
        this.imageOptions.setImageType(2);
        this.imageOptions.setCacheEnabled(true);
    }

    private Bitmap cropToAspect(Bitmap srcBitmap, int width, int height) {
        // Smart-crops toward the target ratio, e.g. 896/504 ≈ 1.78.
        return BitmapResizer.cropToRect(srcBitmap, new PhotoUtils(srcBitmap).smartCrop((float)width / height, true));
    }

    /**
     * Drawing order: the thumbnail centred, then a full-size rectangle in backgroundColor over it,
     * then the title lines and the subtitle. The image therefore shows through only as far as that
     * colour is translucent.
     */
    private void drawContent(Bitmap bitmapOutput)
    {
        if (bitmapOutput == null)
        {
            return;
        }
        Canvas canvas = new Canvas(bitmapOutput);

        TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
        Paint backPaint = new Paint();
        backPaint.setAntiAlias(true);
        backPaint.setDither(true);
        backPaint.setColor(backgroundColor);

        Typeface tf = loadTypeface();
        if (tf != null)
        {
            textPaint.setTypeface(tf);
        }

        // At width 896 the title uses size 56 and the subtitle 28.
        int mainFontSize = width / 16;
        int lineFontSize = width / 32;
        textPaint.setColor(textColor);
        textPaint.setTextSize(mainFontSize);

        if (thumbnail != null)
        {
            // center it
            int cx = width - thumbnail.getWidth();
            int cy = height - thumbnail.getHeight();

            canvas.drawBitmap(thumbnail, cx / 2, cy / 2, null);
        }

        canvas.drawRect(0, 0, width, height, backPaint);

        String[] titles =  splitTitleLines(textPaint, (int)(width * 0.8f));

        // The subtitle is drawn only when it is non-empty and neither text contains the other;
        // e.g. title "Summer Trip" with subtitle "Trip" is suppressed.
        boolean drawSubTitle = !subtitle.isEmpty() && (title.isEmpty() || !subtitle.contains(title)) && (subtitle.isEmpty() || !title.contains(subtitle));
        // The first baseline sits at 47% of the height (about 237 for 504) when a subtitle
        // follows, otherwise at 55% (about 277).
        float heightPos = drawSubTitle ? this.height * 0.47f : this.height * 0.55f;

        if (title.length() > 0)
        {
            drawAlignedText(canvas, textPaint, titles[0], heightPos);
            if (!titles[1].isEmpty())
            {
                // The second title line sits 1.2 font sizes lower, 67.2 at size 56.
                heightPos += mainFontSize * 1.2f;
                drawAlignedText(canvas, textPaint, titles[1], heightPos);
            }
        }

        textPaint.setTextSize(lineFontSize);

        // The subtitle baseline is 12% of the height below the last title line (about 60 for 504),
        // even when there is no title.
        heightPos += this.height * 0.12f;

        if (drawSubTitle)
        {
            drawAlignedText(canvas, textPaint, subtitle, heightPos);
        }
    }

    /**
     * LEFT and RIGHT anchor the text at a 10% margin from that edge; any other alignment centres
     * it on the middle.
     */
    private  void drawAlignedText(Canvas canvas, TextPaint textPaint, String text, float heightPosition)
    {
        int cx = width / 2;
        float margin = width * 0.1f;
        switch (alignment)
        {
            case LEFT:
                cx = Math.round(margin);
                textPaint.setTextAlign(Paint.Align.LEFT);
                break;
            default:
                textPaint.setTextAlign(Paint.Align.CENTER);
                break;
            case RIGHT:
                cx = Math.round(width - margin);
                textPaint.setTextAlign(Paint.Align.RIGHT);
                break;
        }
        canvas.drawText(text, cx, heightPosition, textPaint);
    }

    /**
     * The first line greedily takes words until the next one would exceed maxWidth, but the first
     * word is always taken even if too wide. The remaining words form the second line with
     * trailing spaces. That line is shortened with "..." when it measures at least maxWidth.
     */
    private String[] splitTitleLines(TextPaint textPaint, int maxWidth)
    {
        String prefix = "";
        String[] titles = new String[]{ "", "" }; // could have two lines if longer.
        String[] words = this.title.split("\\s+");
        int startRest; // keep the start index of the rest
        for (startRest = 0; startRest < words.length; startRest++)
        {
            String combined = prefix + words[startRest];
            if (startRest > 0 && textPaint.measureText(combined) > maxWidth)
            {
                break;
            }
            prefix = combined + " ";
            titles[0] = combined;
        }

        StringBuilder sb = new StringBuilder();
        for (int ii = startRest; ii < words.length; ii++)
        {
            sb.append((words[ii] + " "));
        }
        String rest = sb.toString();
        float textWidth = textPaint.measureText(rest);
        if (textWidth >= maxWidth)
        {
            // keep trim until we fit into maxWidth.
            String trimmed = rest.substring(0, (int) ((rest.length() - 1) * maxWidth / textWidth));
            float measured = textPaint.measureText(trimmed + "...");
            while (measured > maxWidth)
            {
                trimmed = trimmed.substring(0, trimmed.length() - 1);
                measured = textPaint.measureText(trimmed + "...");
            }
            rest = trimmed + "...";
        }

        titles[1] = rest;
        return titles;
    }

    private AssetManager getAssets()
    {
        AppState instance = AppState.getInstance();
        return instance.getAssets();
    }

    private Typeface loadTypeface()
    {
        // Returns null when fontId is 0 or the catalog finds no font, which leaves the paint's
        // default typeface.
        Typeface typeface = null;
        if (this.fontId != 0)
        {
            DownloadedFont font = DownloadedFontCatalog.loadFont(AppState.getInstance().getApplicationContext(), this.fontId);
            if (font != null)
            {
                typeface = font.getTypeface();
            }
        }

        return typeface;
    }

    /**
     * Load the thumbnail image.
     */
    private void loadThumbnail()
    {
        ImageResult ir = null;
        this.thumbnail = null;
        try
        {
            if (imageUrl != null)
            {
                ir = ImageManager.getInstance().loadImageWithOptions(imageUrl, width, height, 2, imageOptions);
            }
        }
        catch (Exception e)
        {
            // A thrown load is logged and then handled exactly like a null result below.
            Logger.log("RT-Story-Thumb", "Story Thumbnail - failed to load thumbnail");
        }
        if (ir == null || ir.getBitmap() == null)
        {
            Logger.log("RT-Story-Thumb", "Story Thumbnail - thumbnail is null");
            this.thumbnail = null;
        }
        else
        {
            this.thumbnail = ir.getBitmap();

            // crop the image if it is not 16:9.
            if (this.thumbnail.getHeight() != 0)
            {
                float ratio = (float) this.thumbnail.getWidth() / this.thumbnail.getHeight();
                if (ratio != 1.7777778f)
                {
                    Bitmap croppedThumbnail = cropToAspect(this.thumbnail, width, height);
                    if (croppedThumbnail != this.thumbnail)
                    {
                        this.thumbnail = croppedThumbnail;
                    }
                }
            }
        }
    }

    /**
     * The asset background is used only when a path is configured and no image loaded. It is
     * decoded mutable so a Canvas can draw on it, and its size is the asset's own while text
     * positions still follow width and height. An IOException from opening the asset propagates.
     */
    public Bitmap generateBitmap() throws IOException
    {
        Logger.log("RT-Story-Thumb", "Story Thumbnail - start");
        InputStream inputStream;

        loadThumbnail();

        String bgPath = AppSettings.getInstance().getThumbnailBackgroundPath(); // default background asset path
        image = null;
        if (bgPath != null && thumbnail == null)
        {
            AssetManager assets = getAssets();
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inMutable = true;
            inputStream = assets.open(bgPath);
            image = BitmapFactory.decodeStream(inputStream, null, opt);
            inputStream.close();
            backgroundColor = Color.TRANSPARENT;
        }
        else
        {
            image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            backgroundColor = thumbnail != null ? fallbackColor : Theme.DEFAULT_BACKGROUND_COLOR;
        }
        drawContent(this.image);
        Logger.log("RT-Story-Thumb", "Story Thumbnail - finished");
        return image;
    }

    /**
     * Requires generateBitmap to have run. A failure to open the file propagates, while close
     * failures are only printed and the file URL is still returned.
     */
    public URL saveAsPng(File localFile) throws IOException
    {
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(localFile);
            image.compress(Bitmap.CompressFormat.PNG, 90, fos);
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return URL.fromFile(localFile);
    }

    /**
     * Affects only later generateBitmap calls; an image already generated is not resized.
     */
    public void setHeight(int height)
    {
        this.height = height;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getHeight2()
    {
        return this.height;
    }

    public int getWidth()
    {
        return this.width;
    }

    /**
     * Each call writes the same preroll.png in the app storage directory, replacing any earlier
     * one.
     */
    public URL createPrerollUrl() throws IOException
    {
        AppSettings settings = AppSettings.getInstance();
        File pngFolder = settings.getStorageDirectory(AppState.getInstance().getApplicationContext(), true);

        File localFile = new File(PathUtils.join(pngFolder.getAbsolutePath(),"preroll.png"));
        return saveAsPng(localFile);
    }

    /**
     * Requires generateBitmap to have set image; the bytes are the same PNG encoding saveAsPng
     * writes.
     */
    public byte[] toPngBytes()
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 90, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }
}
