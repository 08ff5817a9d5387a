package styling;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

/**
 * Text styles shared by the app's labels.
 */
public final class TextHelper {

    private TextHelper() {
    }

    /**
     * Marks a premium option's label: the whole text is shown in bold, keeping its other spans.
     */
    public static CharSequence applyPremiumStyle(CharSequence text, Context context) {
        SpannableString styled = new SpannableString(text);
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, styled.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return styled;
    }
}
