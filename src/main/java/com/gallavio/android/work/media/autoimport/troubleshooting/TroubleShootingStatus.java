package com.gallavio.android.work.media.autoimport.troubleshooting;

/**
 * What keeps automatic import from working, if anything.
 */
public enum TroubleShootingStatus {
    ALL_RIGHT,
    AUTO_IMPORT_TROUBLE,
    BATTERY_SAVER_TROUBLE
}
