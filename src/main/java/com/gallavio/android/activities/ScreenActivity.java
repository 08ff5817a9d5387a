package com.gallavio.android.activities;

import androidx.appcompat.app.AppCompatActivity;

import com.gallavio.client.controller.Controller;

/**
 * An activity that shows one screen of the app, named by its screen id.
 */
public abstract class ScreenActivity extends AppCompatActivity {

    public abstract Controller.ScreenID getScreenID();
}
