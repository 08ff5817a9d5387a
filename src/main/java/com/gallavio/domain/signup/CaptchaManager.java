/*
 * Chooses between image and audio captchas, and between text and numeric keyboards, based on the
 * server API version from the controller's system information. getCaptchaUrl and getKeyboardType
 * each query the version separately. When the version check fails, the URL falls back to the audio
 * captcha and the keyboard falls back to Text.
 */
package com.gallavio.domain.signup;

import com.gallavio.captcha.model.NotActiveCaptchaException;
import com.gallavio.captcha.sapi.CaptchaApi;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.systeminformation.model.SystemInformation;
import com.gallavio.util.Log;
import com.gallavio.util.Version;

import captcha.CaptchaFactory;

public class CaptchaManager {
    private final com.gallavio.client.controller.Controller controller;
    private final CaptchaFactory captchaFactory;

    public CaptchaManager(com.gallavio.client.controller.Controller controller, CaptchaFactory captchaFactory) {
        this.controller = controller;
        this.captchaFactory = captchaFactory;
    }

    private boolean isNewCaptchaApiSupported() throws Exception {
        SystemInformation systemInformation = controller.getSystemInformation();

        boolean isSupportedOn195x = ServerCaps.sapiVersionAtLeast(Version.parse("19.5.1.19")).test(systemInformation) && ServerCaps.sapiVersionBelow(Version.parse("20.0.0")).test(systemInformation);
        boolean isSupportedOn200x = ServerCaps.sapiVersionAtLeast(Version.parse("20.0.1.9")).test(systemInformation) && ServerCaps.sapiVersionBelow(Version.parse("21.0.0")).test(systemInformation);
        boolean isSupportedOnLatest = ServerCaps.sapiVersionAtLeast(Version.parse("21.0.0.5")).test(systemInformation);

        return isSupportedOn195x || isSupportedOn200x || isSupportedOnLatest;
    }

    /**
     * An exception from the version check or from creating the image captcha is logged and leads
     * to the audio captcha. If creating the audio captcha also fails, or getCaptchaUrl fails, that
     * exception reaches the caller.
     */
    public String getCaptchaUrl(String sessionId) throws NotActiveCaptchaException, Exception {
        CaptchaApi captchaApi;

        try {
            captchaApi = isNewCaptchaApiSupported() ? captchaFactory.createImageCaptcha(sessionId) : captchaFactory.createAudioCaptcha(sessionId);
        } catch (Exception e) {
            Log.error("CaptchaManager", CaptchaManager::getApiErrorMessage, e);
            captchaApi = captchaFactory.createAudioCaptcha(sessionId);
        }

        return captchaApi.getCaptchaUrl();
    }

    /**
     * Text goes with the image captcha and Numeric with the audio one. On error this returns Text,
     * even though getCaptchaUrl falls back to audio in the same case.
     */
    public KeyboardTypeForCaptcha getKeyboardType() {
        try {
            return isNewCaptchaApiSupported() ? KeyboardTypeForCaptcha.Text : KeyboardTypeForCaptcha.Numeric;
        } catch (Exception e) {
            Log.error("CaptchaManager", CaptchaManager::getKeyboardErrorMessage, e);
            return KeyboardTypeForCaptcha.Text;
        }
    }

    private static String getApiErrorMessage() {
        return "Error understanding which captcha API call. Going to call the old one to better compatibility.";
    }

    private static String getKeyboardErrorMessage() {
        return "Error getting the keyboard type for captcha. Returning Text to avoid to block the user";
    }

    public enum KeyboardTypeForCaptcha {
        Numeric, Text
    }
}
