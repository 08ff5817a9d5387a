/*
 * Shows one file item as a preview page, with the item's name as its title and an icon chosen by
 * the name's extension. A menu and an open button come with it: tapping the button calls playItem,
 * and startPlayback loads the item player with the hosting activity, which must be a ScreenView
 * for the cast to hold.
 */
package com.gallavio.android.activities;

import androidx.core.content.res.ResourcesCompat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import app.mediametadata.MediaMetadataUtils;
import app.screen.ScreenView;

public class SingleItemFilePreviewFragment extends BaseItemFragment {

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // This screen's menu items are added after whatever the parent inflated into the same
        // menu.
        inflater.inflate(R.menu.menu_singleitem_file_with_preview, menu);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating through getLayoutId lets a subclass swap the layout, but that layout must
        // still contain txtTitle, which is used without a null check.
        View v = inflater.inflate(getLayoutId(), container, false);
        
        AppCompatTextView txtTitle = (AppCompatTextView)v.findViewById(R.id.txtTitle);
        
        // The item name is the title
        String title = MediaMetadataUtils.getName(MediaMetadataUtils.getItemByKey(getItemId2(), getRefreshablePlugin().getActiveTable()));
        String extension = StringUtils.getExtension(title);
        // The customization's value is cast to Integer and used as a drawable resource id, so it
        // must hold a non-null Integer.
        Integer iconResId = (Integer) Controller.getInstance().getCustomization().getIconForExtension(extension).getValue();

        // Use the icon matching the file extension
        Drawable drawable = ResourcesCompat.getDrawable(this.getResources(), iconResId, null);
        txtTitle.setText(title);
        txtTitle.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        return v;
    }
    
    private void onOpenClicked(View v) {
        playItem();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View openButton = view.findViewById(R.id.fileprev_btnopen);
        // The open button is optional; a layout without fileprev_btnopen simply has no open
        // action.
        if (openButton != null) {
            openButton.setOnClickListener(this::onOpenClicked);
        }
    }

    @Override
    protected void startPlayback(ItemPlayer itemPlayer, ItemLocation location) {
        // The file is handed to the app that views its type.
        itemPlayer.load((ScreenView) getActivity());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_page_open_file_preview;
    }
}
