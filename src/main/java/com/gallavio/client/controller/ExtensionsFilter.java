/*
 * Holds a display name, an icon id and a list of file extensions, and joins the extensions into
 * one comma-separated string.
 */
package com.gallavio.client.controller;

import com.gallavio.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class representing an extensions filter
 */
public class ExtensionsFilter implements Serializable {

    private String visibleName;
    private int iconId;
    private List<String> extensions = new ArrayList<>();

    public ExtensionsFilter(String visibleName, int iconId, String ... extensions) {
        this.visibleName = visibleName;
        this.iconId = iconId;
        this.extensions.addAll(Arrays.asList(extensions));
    }

    /**
     * For extensions "jpg" and "png" this returns "jpg,png", in the order given to the
     * constructor.
     */
    public String getExtensionsString() {
        return StringUtils.join(extensions, ",");
    }

    public int getIconId() {
        return iconId;
    }

    public String getVisibleName() {
        return visibleName;
    }

}
