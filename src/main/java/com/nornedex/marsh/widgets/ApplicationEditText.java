/*
 * An EditText that loads its typeface from a file under the assets' fonts folder, named by a
 * string resource given in the fontAsset attribute or passed to setFont. Only the constructors
 * that receive attributes read fontAsset.
 */
package com.nornedex.marsh.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.nornedex.marsh.R;

public class ApplicationEditText extends EditText {

	public ApplicationEditText(Context context) {
		super(context);
	}
	
	public ApplicationEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init( context, attrs );
	}
	
	public ApplicationEditText(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(
				attrs,
				R.styleable.ApplicationEditText
		);
		int font = a.getResourceId(R.styleable.ApplicationEditText_fontAsset, 0);
		// An id of 0 means the attribute was absent, so the default typeface stays.
		if( font != 0 ) {
			setFont(font);
		}
		// The TypedArray goes back to the shared pool here and must not be read after this.
		a.recycle();
	}
	
	public void setFont(int idFont) {
		Resources resources = getResources();
        // fonts from assets are not loaded in the layout editor
        if (!isInEditMode()) {
            final Typeface font;
            try {
            	font = Typeface.createFromAsset(
            			resources.getAssets(),
            			"fonts/" + resources.getString(idFont)
            	);
            	setTypeface(font);
            } catch (Exception e) {}
        }
	}
}
