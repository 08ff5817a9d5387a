/*
 * Hands out captcha API clients that all share the one ServiceBuilder given at construction, each
 * bound to the caller's user agent; every call builds a new client.
 */
package captcha;

import app.http.ServiceBuilder;

import com.gallavio.captcha.sapi.CaptchaApi;
import com.gallavio.captcha.sapi.CurrentCaptchaApi;
import com.gallavio.captcha.sapi.PreV21CaptchaApi;

public class CaptchaFactory {

    private final ServiceBuilder service;

    public CaptchaFactory(ServiceBuilder service) {
        this.service = service;
    }

    public CaptchaApi createImageCaptcha(String userAgent) {
        return new CurrentCaptchaApi(service, userAgent);
    }

    /**
     * Audio captchas get PreV21CaptchaApi, not CurrentCaptchaApi.
     */
    public CaptchaApi createAudioCaptcha(String userAgent) {
        return new PreV21CaptchaApi(service, userAgent);
    }
}
