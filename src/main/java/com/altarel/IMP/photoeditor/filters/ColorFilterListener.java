package com.altarel.IMP.photoeditor.filters;

/** Told when the user picks a colour filter in the adjust tool's list. */
public interface ColorFilterListener {

    void onColorFilterSelected(ColorFilterUtils.ColorFilterOption option);
}
