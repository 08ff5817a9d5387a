/*
 * Builds parameter maps that carry an introduce-yourself mode, plus label details where needed,
 * and decides whether to route the user through the introduce-yourself screen before a caller's
 * callback. A missing profile name triggers the screen: the navigator gets the params, request id,
 * source screen and callback. Otherwise the callback runs at once. The navigator comes from the
 * controller's sync manager in create.
 */
package com.gallavio.util;

import android.os.Bundle;

import app.screen.ScreenNavigator;
import app.screen.ScreenView;

import com.gallavio.client.controller.Controller;
import com.gallavio.domain.profile.ProfileHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility to handle introducing the user with the IntroduceYourselfScreen.
 */
public class IntroduceYourselfUtil {


    private ScreenNavigator screenNavigator;

    IntroduceYourselfUtil(ScreenNavigator screenNavigator) {
        this.screenNavigator = screenNavigator;
    }

    public static Map<String, Object> joinFamilyParams() {
        Map<String, Object> params = new HashMap<>();
        // The mode is stored as its int value under the shared mode key, so JOIN_FAMILY puts 4.
        params.put("introduce_yourself_mode_param", IntroduceYourselfUtil.IntroduceYourselfMode.JOIN_FAMILY.value());
        return params;
    }

    public static Map<String, Object> joinLabelParams(String labelType, String labelName) {
        Map<String, Object> params = new HashMap<>();
        params.put("introduce_yourself_mode_param", IntroduceYourselfUtil.IntroduceYourselfMode.JOIN_LABEL.value());
        params.put("label_type_param", labelType);
        params.put("label_name_param", labelName);
        return params;
    }

    public static Map<String, Object> actionOnLabelParams(String labelType) {
        Map<String, Object> params = new HashMap<>();
        params.put("introduce_yourself_mode_param", IntroduceYourselfUtil.IntroduceYourselfMode.ACTION_ON_LABEL.value());
        params.put("label_type_param", labelType);
        return params;
    }

    public static Bundle blogSetupBundle() {
        Bundle params = new Bundle();
        // Same mode key as the map builders, but written with putInt into a Bundle. BLOG_SETUP
        // gives 32.
        params.putInt("introduce_yourself_mode_param", IntroduceYourselfUtil.IntroduceYourselfMode.BLOG_SETUP.value());
        return params;
    }

    public static IntroduceYourselfUtil create() {
        ScreenNavigator screenNavigator = Controller.getInstance().getSyncManager();
        return new IntroduceYourselfUtil(screenNavigator);
    }

    public boolean needsIntroduction() {
        return new ProfileHelper(Controller.getInstance()).isNameMissing();
    }

    public void introduce(ScreenView sourceScreen, int requestId, Runnable callback) {
        // Passing null params shows the screen with no extra parameters.
        introduceWithParams(sourceScreen, requestId, callback, null);
    }

    public void introduceWithParams(ScreenView sourceScreen, int requestId, Runnable callback, Map<String, Object> params) {
        try {
            if (needsIntroduction()) {
                // The callback is handed to the navigator here instead of being run directly.
                screenNavigator.showScreenWithCallback(Controller.ScreenID.INTRODUCE_YOURSELF_SCREEN_ID, params, requestId, sourceScreen, callback);
            } else {
                callback.run();
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, including one thrown by the callback itself,
            // so the caller gets no failure signal. The message is passed as a supplier.
            LogUtils.error("IntroduceYourselfUtil", IntroduceYourselfUtil::errorMessage, e);
        }
    }

    /**
     * Values are distinct powers of two, from 1 to 32.
     */
    public enum IntroduceYourselfMode {
        NORMAL(1),
        JOIN_LABEL(2),
        JOIN_FAMILY(4),
        CREATE_FAMILY(8),
        ACTION_ON_LABEL(16),
        BLOG_SETUP(32);

        private int value;

        IntroduceYourselfMode(int i) {
            this.value = i;
        }

        /**
         * Matches exact values only, so an unknown or combined value such as 6 falls back to
         * NORMAL.
         */
        public static IntroduceYourselfUtil.IntroduceYourselfMode fromValue(int value) {
            for (IntroduceYourselfUtil.IntroduceYourselfMode mode : IntroduceYourselfUtil.IntroduceYourselfMode.values()) {
                if (mode.value == value)
                    return mode;
            }
            return NORMAL;
        }

        int value() {
            return value;
        }
    }

    private static String errorMessage() {
        return "IntroduceYourself error";
    }
}
