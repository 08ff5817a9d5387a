/*
 * Shows the account picture, name and storage text in a menu row, and opens account settings when
 * tapped. Callers set the controller, name, text and picture. A given picture is cropped to a
 * square on a background task before it is shown. A null picture makes the view store a one-byte
 * placeholder in the configuration and show a bundled drawable instead.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallavio.android.chart.PieGraph;
import com.gallavio.android.controller.AndroidMainScreenController;
import com.gallavio.zefiro.R;

import java.util.Arrays;

/**
 * Views that shows the account information in the menu options.
 * It includes account image and name, and a widget with storage info.
 */
public class MenuAccountView extends RelativeLayout implements View.OnClickListener {

    protected ImageView accountImage;
    protected TextView accountName;
    protected TextView storageText;
    protected View unlimitedStorageView;
    /**
     * Set through setMainScreenCtrl; until then taps do nothing and setAccountImage(null) fails,
     * since refreshAccountInfo dereferences it.
     */
    protected AndroidMainScreenController mainScreenCtrl;

    public MenuAccountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Writes and persists the placeholder picture before decoding the bundled resource, which then
     * goes through the same square crop as a supplied picture.
     */
    private void showDefaultAccountImage() {

        refreshAccountInfo();

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                2131231793);

        setValidAccountImage(bitmap);
    }

    // Stores a one byte placeholder as account image and saves the configuration
    private void refreshAccountInfo() {
        byte[] data = new byte[1];
        Arrays.fill(data, (byte) 0x01);
        mainScreenCtrl.getController().getConfiguration().setUserPicture(data);
        mainScreenCtrl.getController().getConfiguration().persistSettings();
    }

    private void setValidAccountImage(Bitmap bitmap) {
        // Start an async task
        new ThumbnailTask().execute(bitmap);
    }

    /**
     * Returns null for null input, and BitmapFactory also returns null when the bytes cannot be
     * decoded. ARGB_8888 keeps the alpha channel.
     */
    public Bitmap decodeAccountImage(final byte[] accountImage2) {
        Bitmap result = null;
        if (accountImage2 != null) {

            final BitmapFactory.Options optAlpha = new BitmapFactory.Options();
            optAlpha.inPreferredConfig = Bitmap.Config.ARGB_8888;
            result = BitmapFactory.decodeByteArray(accountImage2, 0, accountImage2.length,
                    optAlpha);

        }
        return result;
    }

    protected void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this layout and the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.vwmenuaccountitem, this, true);

        accountImage = findViewById(R.id.account_item_imageview);
        accountName = findViewById(R.id.account_item_name);
        storageText = findViewById(R.id.account_item_storage_description);
        PieGraph storageProgress = findViewById(R.id.account_item_storage_progress);
        unlimitedStorageView = findViewById(R.id.account_item_unlimited_storage);

        // The whole row, not just the image, is the click target.
        this.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (mainScreenCtrl != null){
            mainScreenCtrl.openAccountSettings();
        }
    }

    public void setAccountImage(Bitmap bitmap) {

        if (bitmap != null) {
            setValidAccountImage(bitmap);
        } else {
            showDefaultAccountImage();

        }
    }

    public void setAccountName(String name) {
        accountName.setText(name);
    }

    public void setMainScreenCtrl(AndroidMainScreenController mainScreenCtrl) {
        this.mainScreenCtrl = mainScreenCtrl;
    }

    public void setStorageText(String text) {
        storageText.setText(text);
    }

    /**
     * INVISIBLE keeps the view's space in the layout, unlike GONE.
     */
    public void setUnlimitedStorageVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        unlimitedStorageView.setVisibility(visibility);
    }

    /**
     * Crops the bitmap to its largest centred square off the UI thread, then shows it on the UI
     * thread, so a 400x300 bitmap becomes 300x300. Each call starts a new task.
     */
    private class ThumbnailTask extends AsyncTask<Bitmap, Void, Void>{
        Bitmap thumbnail;

        @Override
        protected Void doInBackground(Bitmap... bitmap) {
            final Bitmap source = bitmap[0];

            int thumbnailSize = Math.min(source.getWidth(), source.getHeight());
            thumbnail = ThumbnailUtils.extractThumbnail(source, thumbnailSize, thumbnailSize);

            return null;
        }

        @Override
        protected void onPostExecute(Void item) {
            accountImage.setImageBitmap(thumbnail);
        }
    }
}
