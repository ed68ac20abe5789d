package com.nornedex.marsh.coupon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What a user does on a screen: waits for it, reads its texts, taps a view by its text. */
class Screen {

	/** Runs the main looper until the condition holds (30 s at most: the first request loads the HTTP classes). */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue("not within 30 s", condition.getAsBoolean());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the shown views under view, in drawing order. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.isShown()) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				texts.add(((TextView) view).getText().toString());
			}
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** Taps the first shown view with this text, or the list row that holds it. */
	static void tap(Activity screen, String text) {
		ArrayList<View> found = new ArrayList<View>();
		screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v.isShown() && ((TextView) v).getText().toString().equals(text)) {
				View row = v;
				while (row.getParent() instanceof View && !(row.getParent() instanceof ListView)) {
					row = (View) row.getParent();
				}
				if (!v.isClickable() && row.getParent() instanceof ListView) {
					ListView list = (ListView) row.getParent();
					int at = list.getPositionForView(row);
					assertTrue(list.performItemClick(row, at, list.getItemIdAtPosition(at)));
				} else {
					assertTrue(v.performClick());
				}
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no " + text + " in " + texts(screen.getWindow().getDecorView()));
	}
}
