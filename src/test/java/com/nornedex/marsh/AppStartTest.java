/*
 * Robolectric tests that start the app from its launcher intent with location enabled. One checks
 * that with no saved store, home at once starts the welcome screen. The other asks the store
 * service for stores near a point, saves the first as the default, waits for home's carousel to
 * load, then checks the ads, the analytics session start and the visible texts.
 */
package com.nornedex.marsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.nornedex.marsh.home.HomeActivity;
import com.nornedex.marsh.home.InfiniteAdapter;
import com.nornedex.marsh.home.InfinitePager;
import com.nornedex.marsh.model.Store;
import com.nornedex.marsh.welcome.WelcomeActivity;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import nornedex.android.sdk.TQAnalytics;

/**
 * The app starts as the host starts it: MarshApplication, whose lifecycle service the host creates
 * and binds, then the manifest's launcher activity, on a device with location on. The home test
 * also prints the texts the screen shows and draws it to target/home.png (the README's start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

	private ActivityController<? extends Activity> launched;

	@BeforeClass
	public static void hostBindsTheServicesItCreates() {
		// Set before any test so real services are bound when the app binds them; cleared after
		// the class so other test classes are not affected.
		System.setProperty("robolectric.bindRealServices", "true");
	}

	@AfterClass
	public static void done() {
		System.clearProperty("robolectric.bindRealServices");
	}

	@After
	public void close() {
		// launched is set by launch(), which each test calls.
		launched.pause().stop().destroy();
	}

	@Test
	public void withNoStoreChosenTheWelcomeScreenComesOverHome() {
		Activity home = launch();
		assertEquals(HomeActivity.class, home.getClass());
		// The welcome screen is only requested through an intent, so it is read from the record of
		// started activities.
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void homeShowsTheWeeklyAdsOfTheServerInItsCarousel() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final Replies replies = new Replies();
		// Replies.next runs the UI thread until the listener answers. The first store then becomes
		// the default, which keeps home from starting the welcome screen.
		Store.getStores(Store.SearchStoreType.LAT_LNG, new LatLng(39.9568, -85.9669), new ArrayList<String>(), new Store.StoresListener() {
			public void onSuccess(List<Store> stores) {
				replies.tell(stores);
			}

			public void onFailure(Throwable error) {
				replies.tell(error);
			}
		});
		((Store) ((List<?>) replies.next()).get(0)).saveAsDefault(app);

		final Activity home = launch();
		final InfinitePager carousel = home.findViewById(R.id.carousel);
		// Home counts as loaded once the progress bar is hidden and the first carousel page has
		// its image.
		await(() -> home.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE && carousel.getChildCount() > 0
				&& ((ImageView) carousel.getChildAt(0).findViewById(R.id.home_image_view)).getDrawable() != null);
		// One more second of looper time lets work posted after loading finish before the checks
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// the server's five ads
		assertEquals(5, ((InfiniteAdapter) carousel.getAdapter()).getRealCount());
		// With a default store saved, home starts no other activity.
		assertNull(shadowOf(home).getNextStartedActivity());
		// the host's lifecycle service was bound: MarshApplication registered its callbacks
		assertTrue(TQAnalytics.shared().events.stream().anyMatch(e -> e.name.equals("Session Start")));

		View screen = home.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		texts(screen, texts);
		assertTrue(texts.toString(), texts.containsAll(List.of("Weekly Ads", "Digital Coupons", "Shopping List")));
		System.out.println("The home screen shows:");
		for (String text : texts) {
			System.out.println("  " + text);
		}
		// The capture is the size of the window's decor view. The path is relative to the working
		// directory, so the target folder must exist.
		Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(png));
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Drawn to target/home.png");
	}

	/** The manifest's MAIN/LAUNCHER activity, started as the launcher starts it. */
	private Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setLocationEnabled(true);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The launch intent names the manifest's launcher activity. It is built by class name, and
		// setup runs it from create through resume and makes it visible.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		try {
			launched = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// Drains the work the activity posted while starting.
		shadowOf(Looper.getMainLooper()).idle();
		return launched.get();
	}

	/** The texts of the views on screen, in drawing order. */
	private static void texts(View view, List<String> texts) {
		// A view that is hidden or has no area on screen is skipped, along with its whole subtree.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Runs the main looper, its clock going as time does, until the condition holds (10 s at most). */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Each round advances the looper clock 50 ms and also waits 50 ms of real time so
		// background threads can answer; 200 rounds make the 10 s limit.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue("not within 10 s", condition.getAsBoolean());
	}
}
