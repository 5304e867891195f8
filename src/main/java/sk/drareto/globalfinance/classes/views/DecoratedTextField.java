/*
 * Compound input field that inflates an icon, an edit text and an underline into itself and styles
 * them once from the DecoratedTextField XML attributes. Afterwards it exposes the edit text and
 * setters for the icon and the underline color. Inflation has to come first, because the three
 * views are looked up inside the inflated layout before any attribute is applied.
 */
package sk.drareto.globalfinance.classes.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import sk.drareto.globalfinance.R;

public class DecoratedTextField extends ConstraintLayout {

	private final ImageView icon;
	private final View      underline;
	private final EditText  text;

	public DecoratedTextField(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.component_decorated_field, this);

		this.icon = this.findViewById(R.id.c_decoratedfield_icon);
		this.underline = this.findViewById(R.id.c_decoratedfield_underline);
		this.text = this.findViewById(R.id.c_decoratedfield_text);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DecoratedTextField, 0, 0);

		Resources res = context.getResources();

		String hint = a.getString(R.styleable.DecoratedTextField_placeholderText);
		Drawable icon = a.getDrawable(R.styleable.DecoratedTextField_icon);
		// Without an underlineColor attribute, the underline falls back to the app's primary
		// color.
		int underlineColor = a.getColor(R.styleable.DecoratedTextField_underlineColor,
				res.getColor(R.color.colorPrimary /* Default value */));

		this.text.setHint(hint);
		this.icon.setImageDrawable(icon);
		this.underline.setBackgroundColor(underlineColor);

		// The styled-attribute array is released only after all three values have been read from
		// it.
		a.recycle();
	}

	public EditText getEditableField()
	{
		return this.text;
	}

	/**
	 * Returns the live text of the same inner edit text that getEditableField hands out.
	 */
	public Editable getText()
	{
		return this.getEditableField().getText();
	}

	public void setIcon(Drawable icon)
	{
		this.icon.setImageDrawable(icon);
	}

	public void setUnderlineColor(int color)
	{
		this.underline.setBackgroundColor(color);
	}

}
