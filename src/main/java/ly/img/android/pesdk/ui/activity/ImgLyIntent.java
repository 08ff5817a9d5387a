package ly.img.android.pesdk.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import permissions.PermissionUtils;

import ly.img.android.pesdk.backend.model.state.manager.SettingsList;

/**
 * Helper to compile the initial intent to start a {@link Activity}
 */
public abstract class ImgLyIntent implements Parcelable {
    /**
     * Extra keys. Reading and writing must use the same key, or lookups return null.
     */
    private static String bundleKey = "BUNDLE";
    private static String broadcastNameKey = "BROADCAST_NAME";
    private static String broadcastPermissionKey = "BROADCAST_PERMISSION";

    /**
     * Returns null when no broadcast name extra was put on the intent.
     */
    public String getBroadcastName() {
        return intent.getStringExtra(broadcastNameKey);
    }

    public String getBroadcastPermission() {
        return intent.getStringExtra(broadcastPermissionKey);
    }

    protected Intent intent;

    protected ImgLyIntent(Intent intent) {
        this.intent = intent;
    }

    protected ImgLyIntent(Activity context, Class<? extends Activity> activityClass) {
        this(new Intent(context, activityClass));
    }

    /**
     * Throws when either the extra bundle or the settings list inside it is missing.
     */
    protected SettingsList getSettingsList() {
        SettingsList settingsList = getParcelableFromBundle(intent.getBundleExtra(Extra.SETTINGS_LIST.name()));
        if (settingsList == null) {
            throw new RuntimeException("Editor Started without Intent, please use CameraPreviewBuilder or PhotoEditorBuilder");
        }
        return settingsList;
    }

    protected ImgLyIntent putSettingsList(SettingsList settingsList) {
        // The earlier settings list is removed first, so the intent holds at most one.
        intent.removeExtra(Extra.SETTINGS_LIST.name());
        intent.putExtra(Extra.SETTINGS_LIST.name(), wrapInBundle(settingsList));
        return this;
    }

    /**
     * Requests the given permissions if needed, and then starts the {@link Activity}
     * of this intent from the given fragment.
     * The permission request dialog will use the given request code.
     *
     * @param fragment    the fragment to register the activity result in
     * @param requestCode request code to use for the request dialog
     * @param permissions the permissions to request
     * @see #requestPermissionsThenStart(ActivityHost, int, String[])
     */
    public void requestPermissions(Fragment fragment, int requestCode, String[] permissions) {
        requestPermissionsThenStart(new ActivityHost(fragment), requestCode, permissions);
    }

    /**
     * Requests the permissions that still need a request using the given host and then
     * starts the Activity of the intent. If the permissions are already granted the
     * Activity is started directly. The result of the request is reported to the
     * {@link PermissionUtils.PermissionCallback} of the host, if there is one.
     * The permission request dialog will use the given request code.
     *
     * @param activity    host to start the Editor from
     * @param requestCode request code to use for the request dialog
     * @param permissions the permissions to request
     */
    protected void requestPermissionsThenStart(final ActivityHost activity, final int requestCode, final String[] permissions) {
        // Only permissions for which shouldRequest is true are copied. The array keeps the full
        // length, so slots from counter onward stay null.
        String[] queryPermissions = new String[permissions.length];
        int counter = 0;
        for (int i = 0; i < permissions.length; i++) {
            if (PermissionUtils.shouldRequest(activity.getContext(), permissions[i])) {
                queryPermissions[counter++] = permissions[i];
            }
        }
        // When already granted, the activity starts directly and the host callback is not
        // notified.
        if (PermissionUtils.hasPermissions(activity.getContext(), queryPermissions)) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            PermissionUtils.requestPermissions(activity, queryPermissions, new PermissionUtils.PermissionCallback() {
                @Override
                public void permissionDenied() {
                    activity.notifyDenied();
                }

                @Override
                public void permissionGranted() {
                    // The host callback hears of the grant before the activity is started.
                    activity.notifyGranted();
                    activity.startActivityForResult(intent, requestCode);
                }
            });
        }
    }

    /**
     * A null bundle yields null, and the caller decides how to handle it.
     */
    protected <T extends Parcelable> T getParcelableFromBundle(Bundle bundle) {
        if (bundle != null) {
            return bundle.getParcelable(bundleKey);
        } else
            return null;
    }

    protected Bundle wrapInBundle(Parcelable parcelable) {
        // Wraps the parcelable in a bundle under the bundle key.
        Bundle bundle = new Bundle();
        bundle.putParcelable(bundleKey, parcelable);
        return bundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the wrapped intent is written; the parcel constructor reads back exactly this one
        // value.
        dest.writeParcelable(intent, flags);
    }

    @Deprecated
    protected ImgLyIntent(Parcel in) {
        this((Intent) in.readParcelable(Intent.class.getClassLoader()));
    }

    protected enum Extra {
        SETTINGS_LIST,
    }

    public static final Creator<ImgLyIntent> CREATOR = new Creator<ImgLyIntent>() {
        @Override
        public ImgLyIntent createFromParcel(Parcel in) {
            // ImgLyIntent is abstract, so unparceling always produces an AbstractBreak.
            return new AbstractBreak(in);
        }

        @Override
        public ImgLyIntent[] newArray(int size) {
            return new ImgLyIntent[size];
        }
    };

    /**
     * The given intent is used as it is; activityClass is not applied to it.
     */
    public static ImgLyIntent create(Intent parcelable, Class activityClass) {
        return new AbstractBreak(parcelable, activityClass);
    }

    @Deprecated
    protected ImgLyIntent(Intent intent, Class<? extends Activity> activityClass) {
        this(intent);
    }

    /**
     * Concrete subclass that lets CREATOR and create instantiate the abstract type.
     */
    private static class AbstractBreak extends ImgLyIntent {
        protected AbstractBreak(Parcel in) {
            super(in);
        }

        public AbstractBreak(Intent intent, Class activityClass) {
            super(intent, activityClass);
        }
    }

    /**
     * Exactly one of activity, fragment and supportFragment is set, and every dispatch below
     * checks them in that order.
     */
    public static class ActivityHost {

        private final Activity activity;
        private final android.app.Fragment fragment;
        private final Fragment supportFragment;
        private final PermissionUtils.PermissionCallback callback;

        /**
         * The callback is the fragment itself if it implements PermissionCallback, else its
         * activity if that does, else null. A detached fragment has no activity, which also gives
         * null.
         */
        public ActivityHost(Fragment context) {
            Object callbackHolder = context;
            activity = null;
            fragment = null;
            supportFragment = context;
            // The fragment itself or else its activity may receive the permission results.
            if (!(context instanceof PermissionUtils.PermissionCallback)) {
                if (context.getActivity() instanceof PermissionUtils.PermissionCallback) {
                    callbackHolder = context.getActivity();
                } else {
                    callbackHolder = null;
                }
            }
            callback = (PermissionUtils.PermissionCallback) callbackHolder;
        }

        public Context getContext() {
            // For a fragment host, this is the fragment's activity, which is null while the
            // fragment is not attached.
            return activity != null ? activity : (fragment != null ? fragment.getActivity() : supportFragment.getActivity());
        }

        public void notifyDenied() {
            if (callback != null) {
                callback.permissionDenied();
            }
        }

        public void notifyGranted() {
            if (callback != null) {
                callback.permissionGranted();
            }
        }

        public void requestPermissions(String[] permissions, int requestCode) {
            // Below API 23 (M) nothing is requested and no callback follows.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (activity != null) {
                    activity.requestPermissions(permissions, requestCode);
                } else if (fragment != null) {
                    fragment.requestPermissions(permissions, requestCode);
                } else {
                    supportFragment.requestPermissions(permissions, requestCode);
                }
            }
        }

        public void startActivityForResult(Intent intent, int requestCode) {
            if (activity != null) {
                activity.startActivityForResult(intent, requestCode);
            } else if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                supportFragment.startActivityForResult(intent, requestCode);
            }
        }
    }
}
