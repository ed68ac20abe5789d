/*
 * Signs a user in through the default preferences with a card number, opens the card screen, and
 * checks both the number label and the drawn barcode, which ZXing's UPC-A reader decodes back to
 * the number. Native graphics mode makes the bitmap hold real pixels that the reader can scan.
 */
package com.nornedex.marsh.card;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.UPCAReader;
import com.nornedex.marsh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** A6: the card of a signed-in user, as a barcode a scanner reads back, and its number as text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardActivityTest {

	@Test
	public void theSignedInUsersCardNumberIsShownAsAUpcABarcode() throws Exception {
		// commit() writes synchronously, so the values are stored before the activity below is
		// created and reads them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("logged", true).putString("fic_id", "412345678903").commit();
		CardActivity card = Robolectric.setupActivity(CardActivity.class);

		// The label shows the number between asterisks.
		assertEquals("*412345678903*", ((TextView) card.findViewById(R.id.txt_barcode)).getText().toString());
		Bitmap bars = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.barcode)).getDrawable()).getBitmap();
		int[] pixels = new int[bars.getWidth() * bars.getHeight()];
		// Pixels are copied row by row with a stride equal to the width, giving one int per pixel,
		// the layout RGBLuminanceSource expects.
		bars.getPixels(pixels, 0, bars.getWidth(), 0, 0, bars.getWidth(), bars.getHeight());
		BinaryBitmap read = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bars.getWidth(), bars.getHeight(), pixels)));
		// decode throws if it finds no readable UPC-A code, so the test fails both on an
		// unreadable image and on a different number.
		assertEquals("412345678903", new UPCAReader().decode(read).getText());
	}
}
