package com.nornedex.marsh.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.nornedex.marsh.R;

/**
 * TextView that takes its typeface from an assets font named in XML.
 */
public class ApplicationTextView extends TextView {

	/**
	 * This constructor skips init, so no custom font is applied.
	 */
	public ApplicationTextView(Context context) {
		super(context);
	}
	
	public ApplicationTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init( context, attrs );
	}
	
	public ApplicationTextView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(
				attrs,
				R.styleable.ApplicationTextView
		);
		// Index 0 is the font attribute; 0 means it was not set, so the default typeface stays.
		int font = a.getResourceId(R.styleable.ApplicationTextView_fontAsset, 0);
		if( font != 0 )
			setFont(font);
		
		// The TypedArray has to be recycled once read.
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
            	// If loading the asset fails, the current typeface stays.
            	setTypeface(font);
            } catch (Exception e) {}
        }
	}
	
	/**
	 * Set text and gets max lenght. Case the text has more
	 * chars than @maxLenght will ellipsize (...)
	 * @param text
	 * @param maxLenght
	 * @throws IllegalArgumentException (max length must be greater than 3)
	 */
	public void setText(String text, final int maxLenght) {
		// At most 3 would leave no room for text before the "...".
		if (maxLenght <= 3) throw new IllegalArgumentException();
		if (text.length() > maxLenght) {
			// Result is exactly maxLenght chars: max 10 on a 15-char text keeps 7 chars plus
			// "...".
			text = text.substring(0, maxLenght - 3) + "...";
		}
		super.setText(text);
	}

}
