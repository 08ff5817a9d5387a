/*
 * Maps notification trigger types to new controller instances, and maps configuration name strings
 * to those types. createTriggers builds one controller per listed type, all sharing the given
 * Controller, and fromName gives the Type for a known name.
 */
package com.gallavio.client.controller;

import java.util.HashMap;

public class NotificationTriggerFactory {

    public enum Type {
        EXPAND_PHONE, THIS_DEVICE, MY_CONNECTION, FAMILY, ENABLE_FACE_CONSENT, BLOG, TV_PANEL, MARKETING_FRAMES;
    }

    /**
     * Each call builds a fresh instance; a Type without a case gives null.
     */
    private static CancellableController createTrigger(Type trigger, Controller controller) {
        switch(trigger) {
            case MY_CONNECTION:
                return new UnconnectedServiceNotifier(controller);
            case THIS_DEVICE:
                return new UnprotectedItemsNotifier(controller);
            case EXPAND_PHONE:
                return new ConditionalActionController(controller);
            case FAMILY:
                return new StartSyncNotifier(controller);
            case ENABLE_FACE_CONSENT:
                return new EnableFaceNotifier(controller);
            case BLOG:
                return new BlogPostController(controller);
            case TV_PANEL:
                return new ScreenResetController(controller);
            case MARKETING_FRAMES:
                return new ServiceEnabledController(controller);
            default:
                return null;
        }
    }

    public static HashMap<Type, CancellableController> createTriggers(Controller controller) {
        HashMap<Type, CancellableController> result = new HashMap<Type, CancellableController>();

        // The array lists all eight Type constants, so the map gets one non-null entry per
        // constant; HashMap iteration order does not follow this array.
        for (Type trigger: new Type[] {Type.THIS_DEVICE, Type.MY_CONNECTION, Type.FAMILY, Type.EXPAND_PHONE,
                Type.ENABLE_FACE_CONSENT, Type.BLOG, Type.TV_PANEL, Type.MARKETING_FRAMES}) {
            CancellableController notifier = createTrigger(trigger, controller);
            result.put(trigger, notifier);
        }
        return result;
    }

    public static Type fromName(String name) {
        // A name with no case returns null, and a null name throws NullPointerException, as any
        // switch on a null String does. Matching is exact and case-sensitive.
        switch (name) {
            case "secureStuff":
                return Type.THIS_DEVICE;
            case "xcloud":
                return Type.MY_CONNECTION;
            case "welleZa":
                return Type.EXPAND_PHONE;
            case "family":
                return Type.FAMILY;
            case "faceRecognition":
                return Type.ENABLE_FACE_CONSENT;
            case "blog":
                return Type.BLOG;
            case "tv":
                return Type.TV_PANEL;
            case "marketingFrames":
                return Type.MARKETING_FRAMES;

            default:
                return null;
        }
    }

}
