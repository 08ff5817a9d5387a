/*
 * Reuses the splash screen's behaviour unchanged under a separate activity class.
 */
package com.gallavio.android.activities;

public class AndroidHomeScreen extends AndroidSplashScreen {
}
