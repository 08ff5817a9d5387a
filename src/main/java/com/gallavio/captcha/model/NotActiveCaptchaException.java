package com.gallavio.captcha.model;

/**
 * The server reports its captcha as not active, so there is no captcha to show.
 */
public class NotActiveCaptchaException extends Exception {
}
