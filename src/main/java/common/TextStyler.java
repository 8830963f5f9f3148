package common;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

public class TextStyler {

    /**
     * Gives the text in a Typeface style (0 is normal) and a colour, over its whole length.
     */
    public static SpannableString styleText(String text, int style, int colour) {
        SpannableString styled = new SpannableString(text);
        styled.setSpan(new StyleSpan(style), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styled.setSpan(new ForegroundColorSpan(colour), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styled;
    }
}
