package resources;

import com.gallavio.zefiro.R;

/**
 * Drawable resource ids of the profile property icons (ProfileProperty.Property).
 */
public final class IconResources {
    public static final Integer USER_ICON = R.drawable.controllers_icon_user;
    public static final Integer PHONE_ICON = R.drawable.controllers_icon_phone;
    public static final Integer KEY_ICON = R.drawable.controllers_icon_key;

    private IconResources() {
    }
}
