/*
 * Button that reads fontAsset from its XML attributes and, when it is set, takes its typeface from
 * the file in the assets fonts folder named by that string resource.
 */
package com.nornedex.marsh.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.nornedex.marsh.R;

/**
 * Button that takes its typeface from an assets font named in XML, as ApplicationTextView does.
 */
public class ApplicationButton extends Button {

	public ApplicationButton(Context context) {
		super(context);
	}

	public ApplicationButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ApplicationButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * A fontAsset of 0 means the attribute is absent, so the default typeface stays; the
	 * TypedArray is recycled either way.
	 */
	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ApplicationTextView);
		int font = a.getResourceId(R.styleable.ApplicationTextView_fontAsset, 0);
		if (font != 0)
			setFont(font);
		a.recycle();
	}

	public void setFont(int idFont) {
		Resources resources = getResources();
		// Skipped in the layout editor; any failure while loading leaves the current typeface.
		if (!isInEditMode()) {
			try {
				setTypeface(Typeface.createFromAsset(resources.getAssets(), "fonts/" + resources.getString(idFont)));
			} catch (Exception e) {}
		}
	}

}
