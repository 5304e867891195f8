/*
 * Text view that reads the customFont attribute from its layout XML and sets the matching bundled
 * Catamaran font asset as its typeface, skipping that lookup in the layout editor preview.
 */
package sk.drareto.globalfinance.classes.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

public class CustomFontTextView extends AppCompatTextView {

    private static final String sScheme = "http://schemas.android.com/apk/res-auto";
    private static final String sAttribute = "customFont";

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Edit mode is the layout editor preview; returning here keeps the default typeface there.
        if (isInEditMode())
            return;

        // The raw attribute text is read from the res-auto namespace; a layout that omits it fails
        // below with an exception.
        String customFont = attrs.getAttributeValue(sScheme, sAttribute);
        if (customFont == null)
            throw new IllegalArgumentException("You must provide \"customFont\" for your text view");

        CustomFont typeface = CustomFont.fromString(customFont);
        setTypeface(typeface.asTypeface(context));
    }

    enum CustomFont {
        BOLD("fonts/Catamaran-Bold.ttf"),
        ITALIC("fonts/Catamaran-Italic.ttf"),
        REGULAR("fonts/Catamaran-Regular.ttf"),
        LIGHT("fonts/Catamaran-Light.ttf");

        private final String fileName;

        CustomFont(String fileName) {
            this.fileName = fileName;
        }

        static CustomFont fromString(String str) {
            // valueOf needs an exact constant name, so "bold" becomes BOLD, while any unknown name
            // throws IllegalArgumentException.
            return valueOf(str.toUpperCase(Locale.ENGLISH));
        }

        public Typeface asTypeface(Context context) {
            return Typeface.createFromAsset(context.getAssets(), fileName);
        }
    }
}
