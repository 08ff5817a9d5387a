/*
 * Stand-in for the intl-phone-input library's widget (not served by Maven Central).
 * Written from this project's callers: a phone number field with a default country dial code;
 * getNumber() gives the number in international form ("+" dial code and digits), keeping the
 * country code of a number typed with its own "+", and no number (null) for text with no digit.
 */
package net.rimoto.intlphoneinput;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IntlPhoneInput extends LinearLayout {

    private final TextView dialCodeView;
    private final EditText phoneEditText;
    private int dialCode = 1;

    public IntlPhoneInput(Context context) {
        this(context, null);
    }

    public IntlPhoneInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        dialCodeView = new TextView(context);
        addView(dialCodeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        phoneEditText = new EditText(context);
        phoneEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        addView(phoneEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        showDialCode();
    }

    public EditText getPhoneEditText() {
        return phoneEditText;
    }

    public void setDefaultByDialCode(int dialCode) {
        this.dialCode = dialCode;
        showDialCode();
    }

    /**
     * The typed number with its separators dropped. A number typed with its own "+" keeps its
     * country code; otherwise a leading 0 is removed and the default dial code goes in front.
     * Text with no digit is no number: null.
     */
    public String getNumber() {
        String typed = phoneEditText.getText().toString().trim();
        String digits = typed.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return null;
        }
        if (typed.startsWith("+")) {
            return "+" + digits;
        }
        if (digits.startsWith("0")) {
            digits = digits.substring(1);
        }
        return "+" + dialCode + digits;
    }

    private void showDialCode() {
        dialCodeView.setText("+" + dialCode);
    }
}
