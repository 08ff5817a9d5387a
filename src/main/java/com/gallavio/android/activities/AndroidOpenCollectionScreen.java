package com.gallavio.android.activities;

/**
 * Default previewer that AndroidDisplayManager.showPreviewer opens for the items of a source.
 */
public class AndroidOpenCollectionScreen extends AndroidOpenItemScreen {
}
