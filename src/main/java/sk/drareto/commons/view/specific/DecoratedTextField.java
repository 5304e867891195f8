/*
 * Compound input field that inflates an icon, an EditText and an underline view from one layout
 * into this ConstraintLayout. The constructor reads placeholder text, icon, underline colour and
 * text colour from XML attributes and applies them. Afterwards, the setters change the icon or the
 * underline colour, and the accessors expose the inner EditText and its text.
 */
package sk.drareto.commons.view.specific;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import sk.drareto.commons.R;

public class DecoratedTextField extends ConstraintLayout {
    private final ImageView icon;
    private final View underline;
    private final EditText text;

    public DecoratedTextField(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout's views to this field, so the
        // findViewById calls below find them.
        inflater.inflate(R.layout.component_decorated_field, this);

        icon = findViewById(R.id.c_decoratedfield_icon);
        underline = findViewById(R.id.c_decoratedfield_underline);

        text = findViewById(R.id.c_decoratedfield_text);

        TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.DecoratedTextField,
            0, 0);

        String placeholderText = styles.getString(R.styleable.DecoratedTextField_placeholderText);
        Drawable iconDrawable = styles.getDrawable(R.styleable.DecoratedTextField_icon);
        // A missing colour attribute defaults to 0, which is fully transparent, so an unset text
        // colour makes typed text invisible.
        int underlineColor = styles.getColor(R.styleable.DecoratedTextField_underlineColor, 0x0);
        int textColor = styles.getColor(R.styleable.DecoratedTextField_textColor, 0x0);

        text.setHint(placeholderText);
        text.setTextColor(textColor);
        icon.setImageDrawable(iconDrawable);
        underline.setBackgroundColor(underlineColor);

        // Recycled only after every value has been read, because a TypedArray must not be used
        // after recycle.
        styles.recycle();
    }

    public EditText getEditableField() {
        return text;
    }

    public Editable getText() {
        return getEditableField().getText();
    }

    public void setIcon(Drawable iconDrawable) {
        icon.setImageDrawable(iconDrawable);
    }

    public void setUnderlineColor(int color) {
        underline.setBackgroundColor(color);
    }
}
