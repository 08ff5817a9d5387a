/*
 * Lists the eight thumbnail overlay states. Each one bundles a state attribute name, a default
 * flag and the matching attribute resource id behind read-only getters. FullStatesLayer addresses
 * states by these constants when setting or querying them.
 */
package com.gallavio.android.widget.statelayer;

import com.gallavio.zefiro.R;

public enum ThumbnailState {
    /**
     * Every constant defaults to false, so each state starts off.
     */
    TO_DOWNLOAD ("state_to_download", false, R.attr.state_to_download),
    TO_UPLOAD ("state_to_upload", false, R.attr.state_to_upload),
    ONGOING ("state_ongoing", false, R.attr.state_ongoing),
    OVERQUOTA ("state_overquota", false, R.attr.state_over_quota),
    IS_FACEBOOK ("state_is_facebook", false, R.attr.state_is_facebook),
    IS_DROPBOX ("state_is_dropbox", false, R.attr.state_is_dropbox),
    IS_INSTAGRAM ("state_is_instagram", false, R.attr.state_is_instagram),
    IS_OVERMAXSIZE ("state_overmaxsize", false, R.attr.state_overmaxsize);

    private String attributeName;
    private boolean defaultValue;
    private int attributeId;


    ThumbnailState (String attributeName, boolean defaultValue, int attributeId) {
        this.attributeName = attributeName;
        this.defaultValue = defaultValue;
        this.attributeId = attributeId;
    }

    public int getAttributeId() {
        return attributeId;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public boolean getDefaultValue() {
        return  defaultValue;
    }
}
