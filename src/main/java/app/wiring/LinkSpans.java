/*
 * Adds click handlers to a substring of a TextView's text and renders HTML with clickable links. A
 * span only reacts to taps after LinkMovementMethod is installed, which setLinkText and
 * setHtmlText both do.
 */
package app.wiring;

import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

public class LinkSpans {

    /**
     * Marks only the first occurrence. For example, "Read the terms" with "terms" spans 9 to 14.
     * If spanText is absent, start is -1 and setSpan throws.
     */
    public static SpannableString addClickableSpan(SpannableString content, String allText, String spanText, Runnable callback) {
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View v) {
                callback.run();
            }
        };

        int start = allText.indexOf(spanText);
        int end = start + spanText.length();
        // Exclusive on both ends, so text inserted at either edge stays outside the span.
        content.setSpan(clickable, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return content;
    }

    public static SpannableString toClickableSpannable(String allText, String spanText, Runnable callback) {
        SpannableString content = new SpannableString(allText);
        return addClickableSpan(content, allText, spanText, callback);
    }

    public static void setLinkText(TextView tv, SpannableString content) {
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(content);
    }

    public static void setHtmlText(TextView tv, String htmlText) {
        // On Android N and later, uses compact mode; earlier versions use the single-argument
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tv.setText(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_COMPACT));
        }
        else {
            tv.setText(Html.fromHtml(htmlText));
        }
        tv.setClickable(true);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
