/*
 * Holds shared static constants: a fixed expiry Date built from an epoch-millisecond value, two
 * AppStatus references, and a publicKey AppStatus built from three encoded strings.
 */
package app.config;

import com.gallavio.client.controller.AppStatus;

import java.util.Date;

public final class AppConstants {

    public static final Date expiryDate = new Date(1645179025384L);

    public static final AppStatus defaultStatus = AppStatus.DEFAULT;
    /**
     * Same AppStatus.DEFAULT instance as defaultStatus, so the two compare equal by reference.
     */
    public static final AppStatus fallbackStatus = AppStatus.DEFAULT;

    public static final AppStatus publicKey = new AppStatus("O44LFZa4E03JwmuTqjP0SdXsTvcYr+f3QTouGh6tRS2IA17gtI1LZVwqWMYa+ymcYxZnX35kWSn9vucSfGsudXPPwMm3arvMWv+Z+IVh4sjpbu6GGAwDs43fYMq0k6f8GYZz6xiSJnpN3zaAdEQmijNbFRtjUkdWfh9ffbFaNyYulMw3gW9joeVwkMqmPN1U86s/3Ljq0AS3pLWqHp4v1aVqhvAWgk/L722ohkReQctv66T99hUpUiZQC9nlI2nhCcFG8aBlUxhWfiHHUF7zI+IH+wkhUC6RLMtW3ZO8xsg=",
            "Swt+IhVauD9zuHnsn2c0tw==",
            "eqEhGwiANhdAmP1EeClEqA==");
}
