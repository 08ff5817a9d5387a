package res;

import com.gallavio.zefiro.R;

/**
 * Array resources of the story screens, by name.
 */
public final class ArrayIds {
    public static final int font_certificates = R.array.font_certificates;
}
