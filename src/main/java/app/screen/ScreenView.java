/*
 * Base screen contract: each screen reports its ScreenID and its Activity.
 */
package app.screen;

import android.app.Activity;

import com.gallavio.client.controller.Controller;

public interface ScreenView {
    Controller.ScreenID getScreenId();

    Activity getScreenActivity();
}
