package com.altarel.IMP.ui.application;

import android.Manifest;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The permissions the RealTimes editors need before they open: reading the device's pictures and
 * videos.
 */
public class MinimumPermissionsValidationActivity extends AppCompatActivity {

    public static final String[] S_PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[] {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
            : new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
}
