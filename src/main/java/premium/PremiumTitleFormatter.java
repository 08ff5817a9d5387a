package premium;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

import com.gallavio.zefiro.R;

/**
 * Title of a menu item that opens a premium feature: the title followed by the premium badge
 * word, the badge in the premium colour.
 */
public final class PremiumTitleFormatter {

    private PremiumTitleFormatter() {
    }

    public static CharSequence format(String title, Context context) {
        SpannableStringBuilder text = new SpannableStringBuilder(title).append(' ');
        int start = text.length();
        text.append(context.getString(R.string.controllers_premium_badge));
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.controllers_premium_badge)),
                start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }
}
