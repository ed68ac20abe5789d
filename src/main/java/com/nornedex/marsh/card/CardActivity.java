/*
 * Displays the card number stored in default shared preferences as a UPC-A barcode image with the
 * number printed beneath it. onCreate reads the number and hands it to generateBarCode, and
 * tapping the background closes the screen.
 */
package com.nornedex.marsh.card;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.UPCAWriter;
import com.nornedex.marsh.AppActivity;
import com.nornedex.marsh.R;
import com.nornedex.marsh.widgets.ApplicationTextView;

public class CardActivity extends AppActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card);
		
		// Generates the barcode with the corresponding card number
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Null when no card number is stored; generateBarCode then leaves the screen without a
		// barcode.
		String cardNumber = prefs.getString("fic_id", null);
		
		generateBarCode(cardNumber);
	}
	
	public void onBackgroundClick(View v) {
		finish();
	}
	
    private void generateBarCode(String card) {
		if ((card != null) && (!card.equals(""))) {
			ImageView barcodeImage = (ImageView) findViewById(R.id.barcode);

		    UPCAWriter barcode = new UPCAWriter();
		    
		    DisplayMetrics metrics = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(metrics);
		    float density = metrics.density;
		    
		    // The bitmap takes its size from the parent layout's declared width and height, so
		    // those must be fixed pixel values.
		    int width = ((LinearLayout) barcodeImage.getParent()).getLayoutParams().width;
		    int height = ((LinearLayout) barcodeImage.getParent()).getLayoutParams().height;
		    
		    width = (int)(width+0.5);
		    height = (int)(height+0.5);
		    
		    try{
		        // A WriterException from encoding is only logged, leaving the image and the text
		        // unset.
		        BitMatrix matrix = barcode.encode(card,BarcodeFormat.UPC_A,width,height, null);
		        
		        Bitmap b = Bitmap.createBitmap(width,height, Bitmap.Config.RGB_565);
		        for(int i=0;i<width;i++){
		            for(int j=0;j<height;j++){
		                // Each pixel copies its matrix bit: set bits become black and the others
		                // become the 0xf8f8f8 color.
		                b.setPixel(i, j, matrix.get(i, j)? Color.BLACK: 0xf8f8f8);
		            }
		        }
		        
		        Drawable drawable = new BitmapDrawable(b);
		        barcodeImage.setImageDrawable(drawable);
		        ApplicationTextView barTxtView = (ApplicationTextView) findViewById(R.id.txt_barcode);
		        // The number is wrapped in asterisks, so 12345678901 shows as *12345678901*.
		        String barcodeText = "*" + card + "*";
		        barTxtView.setText(barcodeText);
	
		    }catch(WriterException e){
		        e.printStackTrace();
		    }
		}
		
    }
}
