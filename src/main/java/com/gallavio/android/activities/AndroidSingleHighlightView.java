package com.gallavio.android.activities;

/**
 * Label screen of a highlight, whose items cannot be added or removed.
 */
public class AndroidSingleHighlightView extends LabelCoverActivity {
}
