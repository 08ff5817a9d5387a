/*
 * Converts an editor SettingsList into a tree of PESDKFile objects and serializes it to JSON with
 * Jackson's ObjectMapper. createFile first calls loadImageInfo, which reads the image size and
 * crop and fills the shared fields (pixel rect, aspect, crop scale, rotation, flip and the
 * image-to-crop matrix). The transform, focus and layer writers then use those fields to map
 * positions, angles and sizes into the crop's frame. Each writer returns an operation or null, and
 * nulls are dropped. Sticker images met while writing layers are gathered in a map that
 * writeAssetLibrary reads afterwards, so the layers must be written before the asset library.
 */
package ly.img.android.serializer._3;

import android.graphics.Matrix;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import ly.img.android.Feature;
import ly.img.android.pesdk.backend.brush.models.PaintChunk;
import ly.img.android.pesdk.backend.brush.models.Painting;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast;
import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.backend.model.config.AbstractAsset;
import ly.img.android.pesdk.backend.model.config.CropAspectAsset;
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.backend.model.config.OverlayAsset;
import ly.img.android.pesdk.backend.model.config.TextStickerConfig;
import ly.img.android.pesdk.backend.model.state.BrushSettings;
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings;
import ly.img.android.pesdk.backend.model.state.FilterSettings;
import ly.img.android.pesdk.backend.model.state.FocusSettings;
import ly.img.android.pesdk.backend.model.state.FrameSettings;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.backend.model.state.OverlaySettings;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.TrimSettings;
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings;
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings;
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;
import ly.img.android.serializer._3._0._0.PESDKFile;
import ly.img.android.serializer._3._0._0.PESDKFileAdjustments;
import ly.img.android.serializer._3._0._0.PESDKFileAdjustmentsOperation;
import ly.img.android.serializer._3._0._0.PESDKFileAdjustmentsOptions;
import ly.img.android.serializer._3._0._0.PESDKFileAssetData;
import ly.img.android.serializer._3._0._0.PESDKFileAssetLibrary;
import ly.img.android.serializer._3._0._0.PESDKFileAssets;
import ly.img.android.serializer._3._0._0.PESDKFileBrushFace;
import ly.img.android.serializer._3._0._0.PESDKFileBrushOptions;
import ly.img.android.serializer._3._0._0.PESDKFileBrushSprite;
import ly.img.android.serializer._3._0._0.PESDKFileColor;
import ly.img.android.serializer._3._0._0.PESDKFileDimensions;
import ly.img.android.serializer._3._0._0.PESDKFileFilterOperation;
import ly.img.android.serializer._3._0._0.PESDKFileFilterOptions;
import ly.img.android.serializer._3._0._0.PESDKFileFocusOperation;
import ly.img.android.serializer._3._0._0.PESDKFileFocusOptions;
import ly.img.android.serializer._3._0._0.PESDKFileFrameSprite;
import ly.img.android.serializer._3._0._0.PESDKFileFrameSpriteOptions;
import ly.img.android.serializer._3._0._0.PESDKFileGaussianFocus;
import ly.img.android.serializer._3._0._0.PESDKFileGaussianFocusOptions;
import ly.img.android.serializer._3._0._0.PESDKFileImage;
import ly.img.android.serializer._3._0._0.PESDKFileLinearFocus;
import ly.img.android.serializer._3._0._0.PESDKFileLinearFocusOptions;
import ly.img.android.serializer._3._0._0.PESDKFileMeta;
import ly.img.android.serializer._3._0._0.PESDKFileMirroredFocus;
import ly.img.android.serializer._3._0._0.PESDKFileMirroredFocusOptions;
import ly.img.android.serializer._3._0._0.PESDKFileOperation;
import ly.img.android.serializer._3._0._0.PESDKFileOrientationOperation;
import ly.img.android.serializer._3._0._0.PESDKFileOrientationOptions;
import ly.img.android.serializer._3._0._0.PESDKFileOverlaySprite;
import ly.img.android.serializer._3._0._0.PESDKFileOverlaySpriteOptions;
import ly.img.android.serializer._3._0._0.PESDKFilePath;
import ly.img.android.serializer._3._0._0.PESDKFileRadialFocus;
import ly.img.android.serializer._3._0._0.PESDKFileRadialFocusOptions;
import ly.img.android.serializer._3._0._0.PESDKFileSprite;
import ly.img.android.serializer._3._0._0.PESDKFileSpriteOperation;
import ly.img.android.serializer._3._0._0.PESDKFileSpriteOptions;
import ly.img.android.serializer._3._0._0.PESDKFileStickerAsset;
import ly.img.android.serializer._3._0._0.PESDKFileStickerSprite;
import ly.img.android.serializer._3._0._0.PESDKFileStickerSpriteOptions;
import ly.img.android.serializer._3._0._0.PESDKFileSuperColor;
import ly.img.android.serializer._3._0._0.PESDKFileTextDesignSprite;
import ly.img.android.serializer._3._0._0.PESDKFileTextDesignSpriteOptions;
import ly.img.android.serializer._3._0._0.PESDKFileTextSprite;
import ly.img.android.serializer._3._0._0.PESDKFileTextSpriteOptions;
import ly.img.android.serializer._3._0._0.PESDKFileTransformOperation;
import ly.img.android.serializer._3._0._0.PESDKFileTransformOptions;
import ly.img.android.serializer._3._0._0.PESDKFileTrimOperation;
import ly.img.android.serializer._3._0._0.PESDKFileTrimOptions;
import ly.img.android.serializer._3._0._0.PESDKFileVector;

/**
 * A Json PESDKFile writer for {@link SettingsList}
 */

@SuppressWarnings("WeakerAccess")
public class IMGLYFileWriter {
  /**
   * Index of the x coordinate in a point array
   * @see #Y
   */
  private static final int X = 0;
  /**
   * Index of the y coordinate in a point array
   * @see #X
   */
  private static final int Y = 1;

  /**
   * Source of every state the writers read; each write call reads it again through createFile.
   */
  private SettingsList settingsList;

  /**
   * Pooled pixel rect of the loaded image, obtained in loadImageInfo and recycled at the end of
   * createFile, so it is valid only while one createFile call runs.
   */
  private MultiRect imageRect;
  /**
   * Aspect ratio from imageRect; x coordinates are multiplied by it before rotations and divided
   * by it afterwards, so angles are not skewed on non-square images.
   */
  private double imageAspect;
  /**
   * Maps points in the relative image space of the crop rect onto the crop's unit square, with
   * (0,0) at the crop's top-left; rebuilt by each loadImageInfo call.
   */
  private Transformation imageToCropCordMatrix = Transformation.identity();
  /**
   * Total crop rotation in degrees, negated when the crop is flipped; toCropRadians adds it to
   * layer angles.
   */
  private float cropRotationValue = 0;
  /**
   * Factor that turns relative or image-space lengths (brush sizes, sticker and text sizes, blur
   * and gradient sizes) into the crop's pixel scale.
   */
  private double cropScaleValue = 1;
  /**
   * When true, the crop is mirrored horizontally; layer flip flags are XORed with it and layer
   * angles are negated.
   */
  private boolean cropIsHorizontalFlipped = false;
  /**
   * Sticker assets keyed by asset id, so each image is stored once even when several layers use
   * it; filled by writeStickerSprite and read by writeAssetLibrary.
   */
  private HashMap<String, PESDKFileStickerAsset> pesdkStickerAssets = new HashMap<>();

  /**
   * Only stores the settings; nothing is computed until a write method calls createFile.
   */
  public IMGLYFileWriter(SettingsList settingsList) {
    this.settingsList = settingsList;
  }

  /**
   * Builds the whole document for one write call; the operations chain is evaluated before
   * setAssetLibrary, so writeLayer has already filled pesdkStickerAssets when writeAssetLibrary
   * reads it.
   */
  private PESDKFile createFile() {
    // Must run first: it sets imageRect and the crop fields that writerTransformation, the focus
    // writers and the layer writers read.
    String type = loadImageInfo();

    PESDKFile file = new PESDKFile()
        // Set the meta result version
        .setVersion("3.8.0")
        // Add image meta data
        .setImage(
            // Store the image dimensions of the result file
            new PESDKFileImage()
                .setWidth((int) imageRect.width())
                .setHeight((int) imageRect.height())
                .setType(type)
        )
        // Add additional meta data
        .setMeta(
            // Generation date/time
            new PESDKFileMeta()
                .setCreatedAt(new Date())
                // Serializing platform
                .setPlatform(PESDKFileMeta.Platform.ANDROID)
                // Creating SDK version
                .setVersion("7.6.6")
        )
        // add all edits as operations
        .setOperations(
            new PESDKFileOperationsList()
                .addNullSafe(writerTransformation())
                .addNullSafe(writerOrientation())
                .addNullSafe(writeFilter())
                .addNullSafe(writeAdjustments())
                .addNullSafe(writeFocus())
                .addNullSafe(writeLayer())
                .addNullSafe(writeTrim())
        )
        // Add the sticker assets collected while writing the sprites
        .setAssetLibrary(
            writeAssetLibrary()
        );

    // Returns the pooled rect only after writerTransformation and the image dimensions have used
    // it; any read of imageRect after this point would see a recycled object.
    imageRect.recycle();

    return file;
  }

  /**
   * Needs to be called to init
   * @see #cropScaleValue
   * @see #cropRotationValue
   * @see #cropIsHorizontalFlipped
   * @see #imageToCropCordMatrix
   * @see #imageRect
   * @see #imageAspect
   * @return the mime type of the image source, or "video" if there is none
   */
  private String loadImageInfo() {
    // The loaded size and image source come from LoadState; loadSource is called before either is
    // read.
    LoadState loadSettings = settingsList.getState(LoadState.class);

    loadSettings.loadSource();
    int width = loadSettings.getImageSize().width;
    int height = loadSettings.getImageSize().height;
    imageRect = MultiRect.obtainWithInts(0, 0, width, height);
    imageAspect = imageRect.computeAspectRatio();

    TransformSettings transformSettings = settingsList.getSettings(TransformSettings.class);
    // The relative crop rect is scaled by the image's pixel width and height to get the crop's
    // size in pixels.
    RelativeRectFast cropRect = transformSettings.getRelativeCropRect(imageRect.getAspectRatio());
    double cropWidth = cropRect.getWidth() * imageRect.width();
    double cropHeight = cropRect.getHeight() * imageRect.height();
    cropIsHorizontalFlipped = transformSettings.isCropFlipped();
    cropRotationValue = transformSettings.getTotalRotation();
    // Negating the rotation under a flip keeps angles turning the same way once x is mirrored.
    cropRotationValue = cropIsHorizontalFlipped ? -cropRotationValue : cropRotationValue;

    // The scale divides the image side that lines up with the crop's shorter side by that crop
    // side; a 90° or 270° crop rotation swaps which image side is used. Example: a 4000×3000 image
    // with a 2000×1500 crop at rotation 0 takes the second branch, giving 3000 / 1500 = 2.
    cropScaleValue = cropWidth < cropHeight ?
        (
            ((transformSettings.getCropRotation() % 180) == 0 ?
                imageRect.width() :
                imageRect.height()) /
                cropWidth

        ) :
        (
            ((transformSettings.getCropRotation() % 180) == 0 ?
                imageRect.height() :
                imageRect.width()) /
                cropHeight
        );

    // Target corners in the crop's unit square, ordered top-left, top-right, bottom-right,
    // bottom-left to match transformPoints.
    float[] rectPolyArea = {
        0, 0,
        1, 0,
        1, 1,
        0, 1
    };
    // Swapping the left and right targets mirrors x, so the crop's left edge maps to x = 1.
    if (cropIsHorizontalFlipped) {
      rectPolyArea = new float[]{
          1, 0,
          0, 0,
          0, 1,
          1, 1
      };
    }

    // Crop corners in the same order as rectPolyArea, with x scaled by imageAspect so the rotation
    // below acts in an unskewed space.
    float[] transformPoints = new float[]{
        (float) (cropRect.getLeft() * imageAspect), (float) cropRect.getTop(),
        (float) (cropRect.getRight() * imageAspect), (float) cropRect.getTop(),
        (float) (cropRect.getRight() * imageAspect), (float) cropRect.getBottom(),
        (float) (cropRect.getLeft() * imageAspect), (float) cropRect.getBottom()
    };

    imageToCropCordMatrix.reset();
    // The rotation runs in a space whose x is multiplied by imageAspect, so the angle is not
    // skewed by a non-square image. The pivot is taken from cropRect getCenterX() and getCenterY(), with x scaled
    // the same way.
    imageToCropCordMatrix.setRotate(
        -transformSettings.getTotalRotation(),
        (float) (cropRect.getCenterX() * imageAspect),
        (float) cropRect.getCenterY()
    );
    // Rotates the four corners in place; only the even indices hold x, so those four entries are
    // divided back into relative space.
    imageToCropCordMatrix.mapPoints(transformPoints);
    transformPoints[0] /= imageAspect;
    transformPoints[2] /= imageAspect;
    transformPoints[4] /= imageAspect;
    transformPoints[6] /= imageAspect;

    imageToCropCordMatrix.reset();
    // The matrix now maps the rotated crop corners onto the unit square. Example without rotation
    // or flip, crop 0.25..0.75 on both axes: (0.25, 0.25) maps to (0, 0) and (0.5, 0.5) to (0.5,
    // 0.5); with the flip, (0.25, 0.25) maps to (1, 0).
    imageToCropCordMatrix.setPolyToPoly(transformPoints, 0, rectPolyArea, 0, 4);

    ImageSource imageSource = loadSettings.getImageSource();
    // With no image source the type is the literal "video"; otherwise it is the mime type of the
    // source's format.
    return imageSource != null ? imageSource.getImageFormat().getMimeType() : "video";
  }

  /**
   * Transforms the input angle value to be compatible with the crop,
   * by applying its rotation and flipping.
   * @param degrees The input angle value
   * @return The angle in radians, mapped according to the crop used by {@link #imageToCropCordMatrix}.
   */
  private double toCropRadians(final float degrees) {
    // Adding 360 before the modulo lifts negative sums into range. Example: 30° with no flip and a
    // crop rotation of 90 gives (30 + 90 + 360) % 360 = 120°, about 2.094 rad; with the flip and a
    // total rotation of 90, (−30 − 90 + 360) % 360 = 240°.
    return Math.toRadians((
        (cropIsHorizontalFlipped ? -degrees : degrees)
            + cropRotationValue
            + 360) % 360);
  }

  /**
   * Returns a colour-adjustment operation, or null when nothing is pending or a class it needs
   * cannot be loaded.
   */
  private PESDKFileOperation writeAdjustments() {
    try {
      ColorAdjustmentSettings colorAdjustments = settingsList.getSettings(ColorAdjustmentSettings.class);

      // Gamma is shifted so 1 becomes 0, and only the negative side is doubled: 1.5 gives 0.5,
      // while 0.8 gives −0.2 / 0.5 = −0.4.
      float gamma = colorAdjustments.getGamma() - 1;
      gamma = gamma > 0 ? gamma : gamma / 0.5f;
      float vignette = colorAdjustments.getClarity();
      // Shadows are halved, so 0.6 is written as 0.3.
      float shadows = colorAdjustments.getShadow() / 2;

      float contrast = colorAdjustments.getContrast();
      // Only positive contrast is halved: 0.6 gives 0.3, while −0.4 stays −0.4.
      contrast = contrast > 0 ? contrast / 2 : contrast;

      float exposure = colorAdjustments.getExposure();
      float highlights = colorAdjustments.getHighlight();
      float saturation = colorAdjustments.getSaturation();
      float brightness = colorAdjustments.getBrightness();
      float blacks = colorAdjustments.getBlacks();
      float whites = colorAdjustments.getWhites();
      float temperature = colorAdjustments.getTemperature();

      float sharpness = colorAdjustments.getSharpness();

      // Adjustments are written only when colorAdjustments.hasPendingChanges() holds.
      return colorAdjustments.hasPendingChanges() ?
          new PESDKFileAdjustmentsOperation()
              .setOptions(
                  new PESDKFileAdjustmentsOptions()
                      .setGamma(gamma)
                      .setWhites(whites)
                      .setBlacks(blacks)
                      .setClarity(vignette)
                      .setShadows(shadows)
                      .setContrast(contrast)
                      .setExposure(exposure)
                      .setHighlights(highlights)
                      .setSaturation(saturation)
                      .setBrightness(brightness)
                      .setTemperature(temperature)
                      .setSharpness(sharpness)
              )
              .createOperation()
          : null;
    } catch (NoClassDefFoundError ignore) {
      // A NoClassDefFoundError while reading or building leaves the adjustments out of the file.
      return null;
    }
  }

  /**
   * Null when no sticker was recorded, so the document gets no asset library; the list follows
   * HashMap iteration order, not the order the stickers were met.
   */
  private PESDKFileAssetLibrary writeAssetLibrary() {
    return pesdkStickerAssets.size() < 1 ? null : new PESDKFileAssetLibrary()
        .setAssets(new PESDKFileAssets()
            .setStickerAssets(new ArrayList<>(pesdkStickerAssets.values()))
        );
  }

  /**
   * Builds one path per paint chunk, with points mapped into crop space; returns null when there
   * is no painting, no chunks, or a class cannot be loaded.
   */
  private PESDKFileSprite writeBrushSprite(BrushSettings brushSettings) {
    try {
      Painting paint = brushSettings.getPainting();
      if (paint == null) {
        return null;
      }

      Painting.PaintingChunkList paintingChunkList = paint.getPaintChunks();
      // The chunk list stays locked while it is read, and is unlocked on every way out.
      paintingChunkList.lock();
      List<PESDKFilePath> paths = new ArrayList<>();
      try {
      // The empty case returns from inside the try, so the finally block still unlocks the list.
      if (paintingChunkList.size() == 0) {
        return null;
      }

      for (int pi = 0; pi < paintingChunkList.size(); pi++) {
        PaintChunk paintChunk = paintingChunkList.get(pi);
        PESDKFilePath path = new PESDKFilePath();

        float[] floats = new float[paintChunk.points.length];
        // Mapping into a new array leaves the chunk's own points unchanged.
        imageToCropCordMatrix.mapPoints(floats, paintChunk.points);

        List<PESDKFileVector> vectors = new ArrayList<>(floats.length);
        // i counts (x, y) pairs while fi walks the array two entries at a time; an odd trailing
        // value would be ignored by the integer division.
        for (int fi = 0, i = 0; i < floats.length / 2; i++) {
          PESDKFileVector vector = new PESDKFileVector();
          vectors.add(vector.setX(floats[fi++]).setY(floats[fi++]));
        }


        // The size is paintChunk.brush.size doubled and scaled into crop pixels. For example, 10 with
        // cropScaleValue 2 gives 40.
        path.setPoints(vectors).setBrush(
            new PESDKFileBrushFace()
                .setColor(
                    new PESDKFileSuperColor()
                        .setRgba(new PESDKFileColor()
                            .setColor(paintChunk.brush.color)
                        )
                )
                .setHardness(paintChunk.brush.hardness)
                .setSize(paintChunk.brush.size * 2 * cropScaleValue)
        );
        // Paths keep the chunk order of the painting.
        paths.add(path);
      }
      } finally {
        paintingChunkList.unlock();
      }

      return new PESDKFileBrushSprite()
          .setOptions(
              new PESDKFileBrushOptions()
                  .setPaths(paths)
          )
          .createSprite();
    } catch (NoClassDefFoundError ignore) {
      return null;
    }
  }

  /**
   * Returns null for the "imgly_filter_none" asset id or when a class cannot be loaded; otherwise
   * writes the filter id and its intensity as they stand.
   */
  private PESDKFileOperation writeFilter() {
    try {
      FilterSettings filterSettings = settingsList.getSettings(FilterSettings.class);

      boolean isNone = "imgly_filter_none".equals(filterSettings.getProperty().getAssetId());
      return !isNone ? new PESDKFileFilterOperation()
          .setOptions(
              new PESDKFileFilterOptions()
                  .setIdentifier(filterSettings.getProperty().getAssetId())
                  .setIntensity(filterSettings.getIntensity())
          ).createOperation() : null;

    } catch (NoClassDefFoundError ignore) {
      return null;
    }
  }

  /**
   * Writes a focus operation only when the FOCUS feature is on and the mode is LINEAR, MIRRORED,
   * RADIAL or GAUSSIAN; any other mode or a class that cannot be loaded gives null.
   */
  private PESDKFileOperation writeFocus() {
    try {
      FocusSettings focusSettings = settingsList.getSettings(FocusSettings.class);

      if (settingsList.hasFeature(Feature.FOCUS)) {
        switch (focusSettings.getFocusMode()) {
          case LINEAR:
            return new PESDKFileFocusOperation()
                .setOptions(writeLinearFocus(focusSettings))
                .createOperation();
          case MIRRORED:
            return new PESDKFileFocusOperation()
                .setOptions(writeMirroredFocus(focusSettings))
                .createOperation();
          case RADIAL:
            return new PESDKFileFocusOperation()
                .setOptions(writeRadialFocus(focusSettings))
                .createOperation();
          case GAUSSIAN:
            return new PESDKFileFocusOperation()
                .setOptions(writeGaussianFocus(focusSettings))
                .createOperation();
          default:
            break;
        }
      }
    } catch (NoClassDefFoundError ignore) {

    }
    return null;
  }

  /**
   * Called from writeLayer for a frame layer; identifier, scale and opacity are copied without
   * crop mapping or scaling.
   */
  private PESDKFileSprite writeFrameSprite(FrameSettings frameSettings) {
    try {
      // The frame sprite is written only when the FRAME feature is on and the frame asset is not empty.
      return settingsList.hasFeature(Feature.FRAME)
          && !frameSettings.getFrameAsset().isEmpty() ?
          new PESDKFileFrameSprite()
              .setOptions(
                  new PESDKFileFrameSpriteOptions()
                      .setIdentifier(frameSettings.getFrameAsset().getAssetId())
                      .setSize(frameSettings.getFrameScale())
                      .setAlpha(frameSettings.getFrameOpacity())
              )
              .createSprite() : null;
    } catch (NoClassDefFoundError ignore) {

    }
    return null;
  }

  /**
   * Blur radius is intensity / 20 times the crop scale: intensity 0.5 with cropScaleValue 2 gives
   * 0.05.
   */
  private PESDKFileFocusOptions writeGaussianFocus(FocusSettings focusSettings) {
    try {
      return new PESDKFileGaussianFocus()
          .setOptions(
              new PESDKFileGaussianFocusOptions()
                  .setBlurRadius(
                  focusSettings.getIntensity() / 20f * cropScaleValue
                  )
          )
          .createFocusOptions();
    } catch (NoClassDefFoundError ignore) {
      return null;
    }
  }

  /**
   * Turns the layer list into one sprite operation, keeping the layer order; a layer that matches
   * none of the handled types adds nothing.
   */
  private PESDKFileOperation writeLayer() {
    try {
      PESDKFileSpriteOptions spriteOptions = new PESDKFileSpriteOptions();
      LayerListSettings layers = settingsList.getSettings(LayerListSettings.class);

      // The layer list stays locked during iteration, and the finally block unlocks it on every
      // way out, including a thrown error.
      layers.lock();
      try {

      for (LayerListSettings.LayerSettings settings : layers.getLayerSettingsList()) {
        try {
          // A static reference is first resolved to the layer settings it points at, so the type
          // checks below see the real layer.
          if (settings instanceof LayerListSettings.StaticLayerReferance) {
            settings = ((LayerListSettings.StaticLayerReferance) settings).getLayerSettings(settingsList);
          }
        } catch (NoClassDefFoundError ignore) {
        }

        // Each type test has its own try, so a class that cannot be loaded for one layer type
        // skips only that test; continue stops at the first match.
        try {
          if (settings instanceof TextLayerSettings) {
            spriteOptions.addSprite(writeTextSprite((TextLayerSettings) settings));
            continue;
          }
        } catch (NoClassDefFoundError ignore) {
        }
        try {
          if (settings instanceof TextDesignLayerSettings) {
            spriteOptions.addSprite(writeTextDesignSprite((TextDesignLayerSettings) settings));
            continue;
          }
        } catch (NoClassDefFoundError ignore) {
        }

        try {
          if (settings instanceof ImageStickerLayerSettings) {
            spriteOptions.addSprite(writeStickerSprite((ImageStickerLayerSettings) settings));
            continue;
          }
        } catch (NoClassDefFoundError ignore) {
        }

        try {
          if (settings instanceof FrameSettings) {
            spriteOptions.addSprite(writeFrameSprite((FrameSettings) settings));
            continue;
          }
        } catch (NoClassDefFoundError ignore) {
        }

        try {
          if (settings instanceof OverlaySettings) {
            spriteOptions.addSprite(writeOverlaySprite((OverlaySettings) settings));
            continue;
          }
        } catch (NoClassDefFoundError ignore) {
        }

        try {
          if (settings instanceof BrushSettings) {
            spriteOptions.addSprite(writeBrushSprite((BrushSettings) settings));
            continue;
          }
        } catch (NoClassDefFoundError ignore) {
        }

      }

      } finally {
        layers.unlock();
      }

      // An operation is returned even when no sprite was added.
      return new PESDKFileSpriteOperation()
          .setOptions(spriteOptions)
          .createOperation();
    } catch (NoClassDefFoundError ignore) {
      return null;
    }
  }

  /**
   * Start is the focus centre; end lies the inner radius above it, rotated by the focus angle.
   * Example: focus (0.5, 0.5), aspect 2 and radius 0.1 give (1.0, 0.5) and (1.0, 0.4); at angle 0
   * dividing x gives (0.5, 0.5) and (0.5, 0.4) before crop mapping.
   */
  private PESDKFileFocusOptions writeLinearFocus(FocusSettings focusSettings) {
    try {
      float[] floats = new float[]{
          (float) (focusSettings.getFocusX() * imageAspect),
          (float) (focusSettings.getFocusY())
      };

      float intersectionRadius = ((float) focusSettings.getClampedFocusInnerRadius());
      float[] points = new float[]{
          floats[X],
          floats[Y],
          floats[X],
          floats[Y] - intersectionRadius
      };
      // A local Matrix holds the focus rotation, so imageToCropCordMatrix is not disturbed.
      Matrix map = new Matrix();

      map.setRotate(focusSettings.getFocusAngle(), floats[X], floats[Y]);
      map.mapPoints(points);
      // Indices 0 and 2 are the x values of the two points; y is never scaled by the aspect.
      points[X] /= imageAspect;
      points[2] /= imageAspect;
      imageToCropCordMatrix.mapPoints(points);

      // The blur radius here is intensity / 20 with no crop scaling.
      return new PESDKFileLinearFocus()
          .setOptions(
              new PESDKFileLinearFocusOptions()
                  .setStart(new PESDKFileVector().setX(points[X]).setY(points[Y]))
                  .setEnd(new PESDKFileVector().setX(points[2]).setY(points[3]))
                  .setBlurRadius(focusSettings.getIntensity() / 20d)
          )
          .createFocusOptions();

    } catch (NoClassDefFoundError ignore) {
      return null;
    }
  }

  /**
   * Start and end lie the inner radius to the left and right of the centre, rotated together by
   * the focus angle and mapped into crop space.
   */
  private PESDKFileFocusOptions writeMirroredFocus(FocusSettings focusSettings) {
    try {
      float[] floats = new float[]{
          (float) (focusSettings.getFocusX() * imageAspect),
          (float) (focusSettings.getFocusY())
      };

      float intersectionRadius = ((float) focusSettings.getClampedFocusInnerRadius());

      float[] points = new float[]{
          floats[X] - intersectionRadius,
          floats[Y],
          floats[X] + intersectionRadius,
          floats[Y]
      };
      Matrix map = new Matrix();
      map.setRotate(focusSettings.getFocusAngle(), floats[X], floats[Y]);
      map.mapPoints(points);
      points[X] /= imageAspect;
      points[2] /= imageAspect;
      imageToCropCordMatrix.mapPoints(points);
      // Size and gradient size are scaled into crop pixels: inner 0.1, outer 0.3 and
      // cropScaleValue 2 give size 0.2 and gradient 0.4; the blur radius is intensity / 20
      // unscaled.
      return new PESDKFileMirroredFocus()
          .setOptions(
              new PESDKFileMirroredFocusOptions()
                  .setStart(new PESDKFileVector().setX(points[X]).setY(points[Y]))
                  .setEnd(new PESDKFileVector().setX(points[2]).setY(points[3]))
                  .setSize(intersectionRadius * cropScaleValue)
                  .setBlurRadius(focusSettings.getIntensity() / 20f)
                  .setGradientSize((focusSettings.getClampedFocusOuterRadius() - intersectionRadius) * cropScaleValue)
          )
          .createFocusOptions();

    } catch (NoClassDefFoundError ignore) {
      return null;
    }
  }

  /**
   * The blend mode is carried over through its id; intensity is copied as it stands.
   */
  private PESDKFileSprite writeOverlaySprite(OverlaySettings overlaySettings) {
    try {
      // The overlay sprite is skipped when the OVERLAY feature is off or the asset equals
      // OverlayAsset.NONE.
      return settingsList.hasFeature(Feature.OVERLAY)
          && !overlaySettings.getOverlayAsset().equals(OverlayAsset.NONE) ?
          new PESDKFileOverlaySprite().setOptions(
              new PESDKFileOverlaySpriteOptions()
                  .setIdentifier(overlaySettings.getOverlayAsset().getAssetId())
                  .setBlendMode(PESDKFileOverlaySpriteOptions.BlendMode.fromValue(overlaySettings.getBlendMode().getId()))
                  .setIntensity(overlaySettings.getIntensity())
          ).createSprite() : null;
    } catch (NoClassDefFoundError ignore) {

    }

    return null;
  }

  /**
   * Start is the focus centre and end a point one inner radius to its right, rotated by the focus
   * angle, so their distance carries the radius in crop space.
   */
  private PESDKFileFocusOptions writeRadialFocus(FocusSettings focusSettings) {
    try {
      float[] floats = new float[]{
          (float) (focusSettings.getFocusX() * imageAspect),
          (float) (focusSettings.getFocusY())
      };

      float intersectionRadius = ((float) focusSettings.getClampedFocusInnerRadius());
      float[] points = new float[]{
          floats[X],
          floats[Y],
          floats[X] + intersectionRadius,
          floats[Y]
      };
      Matrix map = new Matrix();
      map.setRotate(focusSettings.getFocusAngle(), floats[X], floats[Y]);
      map.mapPoints(points);
      points[X] /= imageAspect;
      points[2] /= imageAspect;
      imageToCropCordMatrix.mapPoints(points);
      // Blur radius is scaled by cropScaleValue; the gradient radius is outer minus inner radius
      // without that scaling.
      return new PESDKFileRadialFocus()
          .setOptions(
              new PESDKFileRadialFocusOptions()
                  .setStart(new PESDKFileVector().setX(points[X]).setY(points[Y]))
                  .setEnd(new PESDKFileVector().setX(points[2]).setY(points[3]))
                  .setBlurRadius(focusSettings.getIntensity() / 20f * cropScaleValue)
                  .setGradientRadius(focusSettings.getClampedFocusOuterRadius() - focusSettings.getClampedFocusInnerRadius())
          )
          .createFocusOptions();

    } catch (NoClassDefFoundError ignore) {
      return null;
    }
  }

  /**
   * Writes one sticker sprite and records the sticker's image in the asset map; returns null when
   * the STICKER feature is off or a class cannot be loaded.
   */
  private PESDKFileSprite writeStickerSprite(ImageStickerLayerSettings settings) {
    try {
      ImageStickerAsset stickerAsset = settings.getStickerConfig();

      // An asset is added only once it is finalized and only the first time its id is seen.
      if (stickerAsset.isFinalized()
          && !pesdkStickerAssets.containsKey(stickerAsset.getAssetId())) {
        ImageSource source = stickerAsset.getSource();
        PESDKFileStickerAsset stickerAssetEntry = new PESDKFileStickerAsset();
        stickerAssetEntry.setIdentifier(stickerAsset.getAssetId());
        PESDKFileAssetData assetData = new PESDKFileAssetData();
        assetData.setType(source.getImageFormat().getMimeType());
        // The image is embedded as Base64 text together with its mime type.
        assetData.setData(source.getAsBase64());
        stickerAssetEntry.setRaster(assetData);
        pesdkStickerAssets.put(stickerAsset.getAssetId(), stickerAssetEntry);
      }

      float[] floats = new float[]{
          (float) settings.getX(),
          (float) settings.getY()
      };

      // Maps the sticker centre into the crop's unit square.
      imageToCropCordMatrix.mapPoints(floats);
      // Ink stickers take their tint from the colorize colour and all others from the solid colour.
      Integer tintColor = stickerAsset.getOptionMode() == ImageStickerAsset.OPTION_MODE.INK_STICKER
          ? settings.getColorizeColor()
          : settings.getSolidColor();

      // A tint of 0 is written as no tint. The flip is XORed with the crop flip: a mirrored
      // sticker on a flipped crop (true ^ true) is written unflipped. Adjustments are omitted when
      // brightness, contrast and saturation are all 0, and positive contrast is halved as in
      // writeAdjustments.
      return settingsList.hasFeature(Feature.STICKER) ?
          new PESDKFileStickerSprite()
              .setOptions(
                  new PESDKFileStickerSpriteOptions()
                      .setTintColor(
                          tintColor == 0 ? null : new PESDKFileSuperColor()
                              .setRgba(new PESDKFileColor().setColor(tintColor))
                      )
                      .setTintMode(settings.getTintMode().getId())
                      .setDimensions(new PESDKFileDimensions()
                          .setWidth(settings.getScaledStickerSize() * cropScaleValue)
                          .setHeight(settings.getAdjustedStickerSize() * cropScaleValue)
                      )
                      .setIdentifier(stickerAsset.getAssetId())
                      .setRotation(toCropRadians(settings.getRotation()))
                      .setPosition(new PESDKFileVector().setX(floats[X]).setY(floats[Y]))
                      .setFlipHorizontally(settings.isHorizontalMirrored() ^ cropIsHorizontalFlipped)
                      .setFlipVertically(false)
                      .setAlpha(settings.getOpacity())
                      .setAdjustments(
                          settings.getContrast() == 0 && settings.getBrightness() == 0 && settings.getSaturation() == 0 ?
                              null :
                              new PESDKFileAdjustments()
                                  .setBrightness(settings.getBrightness())
                                  .setContrast(settings.getContrast() > 0 ? settings.getContrast() / 2 : settings.getContrast())
                                  .setSaturation(settings.getSaturation())
                      )
              )
              .createSprite() : null;
    } catch (NoClassDefFoundError ignore) {

    }

    return null;
  }

  /**
   * Position goes through the crop matrix, rotation through toCropRadians and width through
   * cropScaleValue; written only when the TEXT_DESIGN feature is on.
   */
  private PESDKFileSprite writeTextDesignSprite(TextDesignLayerSettings settings) {
    try {
      AbstractAsset asset = settings.getTextDesign();
      float[] floats = new float[]{
          (float) settings.getPositionX(),
          (float) settings.getPositionY()
      };
      imageToCropCordMatrix.mapPoints(floats);

      return settingsList.hasFeature(Feature.TEXT_DESIGN) ?
          new PESDKFileTextDesignSprite()
              .setOptions(
                  new PESDKFileTextDesignSpriteOptions()
                      .setText(settings.getText())
                      .setSeed(settings.getSeed())
                      .setColor(new PESDKFileSuperColor().setRgba(new PESDKFileColor().setColor(settings.getColor())))
                      .setPadding(settings.getPadding())
                      .setPosition(new PESDKFileVector().setX(floats[X]).setY(floats[Y]))
                      .setRotation(toCropRadians(settings.getRotation()))
                      .setInverted(settings.isInverted())
                      .setWidth(settings.getSize() * cropScaleValue)
                      .setIdentifier(asset.getAssetId())
                      .setFlipHorizontally(settings.isFlipped() ^ cropIsHorizontalFlipped)
              )
              .createSprite() : null;
    } catch (NoClassDefFoundError ignore) {

    }

    return null;
  }

  private PESDKFileSprite writeTextSprite(TextLayerSettings textLayer) {
    try {
      TextStickerConfig config = textLayer.getStickerConfig();
      float[] floats = new float[]{
          (float) textLayer.getStickerX(),
          (float) textLayer.getStickerY()
      };
      imageToCropCordMatrix.mapPoints(floats);

      // Font size and maximum width are scaled into crop pixels, and alignment is mapped from the
      // config's value; null when the TEXT feature is off.
      return settingsList.hasFeature(Feature.TEXT) ?
          new PESDKFileTextSprite()
              .setOptions(
                  new PESDKFileTextSpriteOptions()
                      .setAlignment(PESDKFileTextSpriteOptions.Alignment.fromValue(config.getAlign()))
                      .setBackgroundColor(new PESDKFileSuperColor().setRgba(new PESDKFileColor().setColor(config.getBackgroundColor())))
                      .setColor(new PESDKFileSuperColor().setRgba(new PESDKFileColor().setColor(config.getColor())))
                      .setText(config.getText())
                      .setFontIdentifier(config.getFont().getAssetId())
                      .setRotation(toCropRadians(textLayer.getStickerRotation()))
                      .setFontSize(textLayer.getStickerTextSize() * cropScaleValue)
                      .setMaxWidth(textLayer.getStickerWidth() * cropScaleValue)
                      .setPosition(new PESDKFileVector().setX(floats[X]).setY(floats[Y]))
                      .setFlipHorizontally(textLayer.isHorizontalMirrored() ^ cropIsHorizontalFlipped)
              ).createSprite() : null;

    } catch (NoClassDefFoundError ignore) {

    }

    return null;
  }

  /**
   * Returns a trim operation with start and end times converted to float, or null when nothing is
   * pending or a class cannot be loaded.
   */
  private PESDKFileOperation writeTrim() {
    try {
      TrimSettings trimSettings = settingsList.getSettings(TrimSettings.class);
      float startTime = trimSettings.getStartTimeInNanoseconds();
      float endTime = trimSettings.getEndTimeInNanoseconds();

      // Trim and its start and end times are written only when trimSettings.hasPendingChanges() holds.
      return trimSettings.hasPendingChanges() ? new PESDKFileTrimOperation()
          .setOptions(
              new PESDKFileTrimOptions()
                  .setStartTime(startTime)
                  .setEndTime(endTime)
          )
          .createOperation() : null;

    } catch (NoClassDefFoundError ignore) {

    }
    return null;
  }

  /**
   * Always returns an operation: the quarter-turn crop rotation and the crop flip, copied without
   * conversion.
   */
  private PESDKFileOperation writerOrientation() {
    TransformSettings transformSettings = settingsList.getSettings(TransformSettings.class);

    return new PESDKFileOrientationOperation()
        .setOptions(
            new PESDKFileOrientationOptions()
                .setRotation(transformSettings.getCropRotation())
                .setFlipHorizontally(transformSettings.isCropFlipped())
        )
        .createOperation();
  }

  /**
   * Writes the crop rect in relative image space plus the free rotation in radians and, for a
   * fixed aspect, its width and height.
   */
  private PESDKFileOperation writerTransformation() {
    TransformSettings transformSettings = settingsList.getSettings(TransformSettings.class);
    RelativeRectFast cropRect = transformSettings.getRelativeCropRect(imageRect.getAspectRatio());

    double imageAspect = imageRect.computeAspectRatio();
    // At 90° or 270° the crop rect is rebuilt around the same center with its extents swapped. The
    // half-extent from getRight() − getLeft() becomes the vertical one, multiplied by imageAspect, and the
    // half-extent from getBottom() − getTop() becomes the horizontal one, divided by it.
    if ((transformSettings.getCropRotation() % 180) != 0) {
      // Example with left 0.2, right 0.6, top 0.1, bottom 0.5 and aspect 2: half height 0.2 × 2 =
      // 0.4, half width 0.2 / 2 = 0.1, centre (0.4, 0.3), so the new rect is (0.3, −0.1, 0.5,
      // 0.7).
      double cropRectHeight = (cropRect.getRight() - cropRect.getLeft()) / 2 * imageAspect;
      double cropRectWidth = (cropRect.getBottom() - cropRect.getTop()) / 2 / imageAspect;
      double cropRectXMid = (cropRect.getRight() + cropRect.getLeft()) / 2;
      double cropRectYMid = (cropRect.getBottom() + cropRect.getTop()) / 2;

      cropRect = new RelativeRectFast(
          cropRectXMid - cropRectWidth,
          cropRectYMid - cropRectHeight,
          cropRectXMid + cropRectWidth,
          cropRectYMid + cropRectHeight,
          imageAspect
      );
    }
    double cropRotationDegrees = transformSettings.getRotation();
    // A negative angle is shifted once by 360, so −30 becomes 330; angles below −360 would stay
    // negative.
    cropRotationDegrees = cropRotationDegrees < 0 ? 360 + cropRotationDegrees : cropRotationDegrees;

    // Dimensions are written only for a fixed aspect; a free aspect gives null.
    CropAspectAsset cropAspect = transformSettings.getAspect();

    return new PESDKFileTransformOperation()
        .setOptions(new PESDKFileTransformOptions()
            .setStart(new PESDKFileVector().setX(cropRect.getLeft()).setY(cropRect.getTop()))
            .setEnd(new PESDKFileVector().setX(cropRect.getRight()).setY(cropRect.getBottom()))
            .setDimensions(!cropAspect.isFreeAspect() ? new PESDKFileDimensions()
                .setWidth(cropAspect.getWidth())
                .setHeight(cropAspect.getHeight()) : null
            )
            .setRotation(Math.toRadians(cropRotationDegrees))
        )
        .createOperation();
  }

  /**
   * Write to {@link File}
   * @param targetFile target file
   * @throws IOException throws if an exception occur while we writing into the {@link File}
   */
  @SuppressWarnings("unused")
  public void writeJson(File targetFile) throws IOException {
    // Each call builds a new mapper and a new document, so the settings are read again every time.
    final ObjectMapper mapper = new ObjectMapper();
    mapper.writeValue(targetFile, createFile());
  }

  /**
   * Write {@link OutputStream}
   * @param targetStream target stream
   * @throws IOException throws if an exception occur while we writing into the {@link OutputStream}
   */
  @SuppressWarnings("unused")
  public void writeJson(OutputStream targetStream) throws IOException {
    final ObjectMapper mapper = new ObjectMapper();
    mapper.writeValue(targetStream, createFile());
  }

  /**
   * Write to {@link Writer}
   * @param targetWriter target writer
   * @throws IOException throws if an exception occur while we writing into the {@link Writer}
   */
  @SuppressWarnings("unused")
  public void writeJson(Writer targetWriter) throws IOException {
    final ObjectMapper mapper = new ObjectMapper();
    mapper.writeValue(targetWriter, createFile());
  }

  /**
   * Write to {@code byte} array
   * @return on success return {@code byte} array
   * @throws JsonProcessingException on {@link JsonProcessingException}
   */
  @SuppressWarnings("unused")
  public byte[] writeJsonAsBytes() throws JsonProcessingException {
    // Same document as the stream and file variants, returned as JSON bytes instead of written.
    final ObjectMapper mapper = new ObjectMapper();
    return mapper.writeValueAsBytes(createFile());
  }
  /**
   * Write to {@link String}
   * @return on success return {@link String}
   * @throws JsonProcessingException on {@link JsonProcessingException}
   */
  @SuppressWarnings("unused")
  public String writeJsonAsString() throws JsonProcessingException {
    final ObjectMapper mapper = new ObjectMapper();
    return mapper.writeValueAsString(createFile());
  }

  /**
   * Operation list whose add skips nulls, so writers that return null leave no entry; it returns
   * itself so calls can be chained.
   */
  @SuppressWarnings("WeakerAccess")
  private static final class PESDKFileOperationsList extends ArrayList<PESDKFileOperation> {
    @SuppressWarnings("UnusedReturnValue")
    public PESDKFileOperationsList addNullSafe(PESDKFileOperation t) {
      // A null operation is dropped without error.
      if (t != null) {
        super.add(t);
      }
      return this;
    }
  }
}
