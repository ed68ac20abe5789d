/*
 * Shows a URL in a full-screen WebView under a close bar, and is opened only through intents that
 * launch() builds and signs. onCreate closes at once unless the intent's action, package and HMAC
 * signature all check out. An intent flagged "m2m_entry" just runs the foreground logic and closes
 * without showing anything. Once a page has finished loading, link taps become signed external
 * intents. Closing with the X or back relaunches the app's main activity when this is the task
 * root, then runs deferred action handlers on the executor.
 */
package com.nortafen.m2m.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.data.M2mConstants;

import java.net.URISyntaxException;

/**
 * This activity that shows the WebView.
 *
 */
@SuppressLint("NewApi")
public class M2MWebViewActivity extends Activity {

    private static final String TAG = M2MWebViewActivity.class.getSimpleName();


    /**
     * These resource ids are read as the open and close animations in launch and afterFinish;
     * close8Id is the image for the close button.
     */
    public static int slideUpId;

    public static int slideDownId;
    public static int close8Id;

    @SuppressLint("InlinedApi")
    public static void launch(final Context context, final String url) {
        // Posting to the main looper lets launch be called from any thread while startActivity
        // still runs on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                M2MSvcConfig.instance(context);
                Intent intent = new Intent(context, M2MWebViewActivity.class);
                // onCreate finishes unless the intent's package equals this app's package, so this
                // line is required.
                intent.setPackage(context.getPackageName());
                intent.setAction(M2mConstants.ACTION_DISPLAY_INTERSTITIAL);
                intent.putExtra("url", url);
                // Adds a random uuid plus its HMAC, which onCreate checks; the HMAC covers only
                // the uuid, not the url extra.
                M2MServiceUtil.addIntentSignature(context, intent);
                // NEW_TASK is needed because the context may not be an Activity; NO_HISTORY keeps
                // this screen off the back stack once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                // The custom slide animation is passed through ActivityOptions only when the Jelly
                // Bean flag is set; otherwise the activity starts plainly.
                if( M2mConstants.GTE_JELLY_BEAN ) {
                    ActivityOptions ao = ActivityOptions.makeCustomAnimation(context, slideUpId, slideDownId);
                    context.startActivity(intent, ao.toBundle());
                } else {
                    context.startActivity(intent);
                }
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        M2MSvcConfig.instance(this);
        final Intent intent = getIntent();
        final String intentAction = intent.getAction();
        // The checks run in order: a missing or wrong action, a foreign package, then a bad
        // signature; each one closes the activity.
        if (intentAction == null || !intentAction.equals(M2mConstants.ACTION_DISPLAY_INTERSTITIAL) ) {
            finish();
        } else if( !getPackageName().equals(intent.getPackage()) ) { 
            finish();
        } else if( !M2MServiceUtil.validateIntentSignature(this, intent) ) {
        		Log.e(TAG,  "Unable to validate intent signature");
			finish();
        } else {
        		Boolean entry = intent.getBooleanExtra("m2m_entry", false);
        		if (entry) {
        			// The main activity is launched only when no interstitial handler is pending,
        			// because onForeground then runs that handler or, if none, the deferred
        			// actions.
        			if( null == State.singleton().getInterstitialActionHandler() ) {
        				maybeLaunchMain();
        			}
        			M2MServiceUtil.onForeground(getApplicationContext());
        			finish();
        		} else {
		          final String url = intent.getStringExtra("url");
		           /*
		            * if there are no urls to show, go back to the calling activity
		            */
		          if( null == url ) {
		        	  Log.w(TAG,  "No url passed in...bouncing back to the last activity on the stack");
		            finish();
		          } else {
		
		            // Locks the screen to portrait, then builds the layout in code, with no XML
		            // resources.
		            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		            /* creating top Bar Layout */
		            RelativeLayout titleBar = new RelativeLayout(this);
		            LinearLayout.LayoutParams titleBarLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					titleBar.setLayoutParams(titleBarLayout);
		            titleBar.setBackgroundColor(0xE6CCCCCC);
		
		
		            RelativeLayout titleDivider = new RelativeLayout(this);
		            // The divider and shadow are 1x1 views whose only role is a coloured strip.
		            RelativeLayout.LayoutParams titleDividerLayout = new RelativeLayout.LayoutParams(1, 1);
					titleDivider.setLayoutParams(titleDividerLayout);
					titleDivider.setBackgroundColor(0xE6F7F7F7);
		
		
					RelativeLayout titleShadow = new RelativeLayout(this);
		            RelativeLayout.LayoutParams titleShadowLayout = new RelativeLayout.LayoutParams(1, 1);
					titleShadow.setLayoutParams(titleShadowLayout);
					titleShadow.setBackgroundColor(0xE6DBDADA);
		
					ImageView titleBarX = new ImageView(this);
					titleBarX.setImageResource(close8Id);
					titleBarX.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					titleBarX.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// finish alone would skip afterFinish, which relaunches the main
							// activity and runs deferred handlers.
							finish();
							afterFinish();
						}
						
					});
		            // A 22dp square icon with 16dp margins, pinned right and centred vertically;
		            // the margins make the bar about 54dp tall.
		            RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(dpToPx(22), dpToPx(22));
		            rll.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		            rll.addRule(RelativeLayout.CENTER_VERTICAL);
		            int pad = dpToPx(16);
		            rll.setMargins(pad, pad, pad, pad);
		            titleBar.addView(titleBarX, rll);

					/* creating webview */
					final WebView webView = new WebView(this);
		            webView.setWebViewClient(new WebViewClient() {
		            	// The flag is true only between onPageFinished and the next onPageStarted,
		            	// so redirects during a load stay inside the WebView and only later taps
		            	// go outside.
		            	boolean finished = false;
		            	
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							// Locks the same WebViewClient monitor as the synchronized page
							// callbacks, so the flag is read consistently.
							synchronized(this) {
								if (finished) {
									// redirect the url
									Intent i = null;
									boolean parsedLink = false;
									// http, https and intent URIs become intents; the browsable
									// category, cleared component and selector, and removed
									// URI-grant flags limit them to activities that accept
									// browsable links.
									if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("intent:")) {
										try {
											i = Intent.parseUri(url, 0);
											// pages may only reach activities that accept browsable links
											i.addCategory(Intent.CATEGORY_BROWSABLE);
											i.setComponent(null);
											i.setSelector(null);
											i.setFlags(i.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
											parsedLink = true;
										} catch (URISyntaxException e) {
											Log.w(TAG,  "Unable to parse url " + url, e);
										}
									}
									// Other schemes, or a URI that fails to parse, fall back to a
									// plain ACTION_VIEW intent for the raw url.
									if (i == null) {
							            Uri uri = Uri.parse(url);
							            i = new Intent(Intent.ACTION_VIEW, uri);
									}
									// add m2m signature to the intent
									M2MServiceUtil.addIntentSignature(M2MWebViewActivity.this, i);
									// Returning false when no activity started lets the WebView
									// try to load the url itself.
									boolean handled = false;
									try {
										// Check to make sure there is an app installed that can handle the intent
										if (i.resolveActivity(getPackageManager()) != null) {
											startActivity(i);
											handled = true;
											// Only the ACTION_VIEW fallback clears the deferred
											// handlers and closes this screen; parsed links leave
											// it open behind the launched app.
											if (parsedLink == false) {
												// Clear the deferred actions and close the interstitial
												State.singleton().clearDeferredActionHandlers();
												M2MWebViewActivity.this.finish();
											}
										} else {
											Log.w(TAG,  "No Intent Avaialble to handle Action " + url);
										}
									} catch(Exception ex) {
										ex.printStackTrace();
										Log.w(TAG, "Unable open activity  for " + url + " with message " + ex.getLocalizedMessage());
										handled = false;
									}
									return handled;
								} else {
									return false;
								}
							}
						}

						@Override
						public  synchronized void onPageFinished(WebView view, String url) {
							finished = true;
					        super.onPageFinished(view, url);
					    }

						@Override
					    public synchronized void onPageStarted(WebView view, String url, Bitmap favicon) {
							finished = false;
							super.onPageStarted(view, url, favicon);
					    }
		        	});
		            webView.getSettings().setJavaScriptEnabled(true);
		            webView.loadUrl(url);
		            LinearLayout.LayoutParams webViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
					webView.setLayoutParams(webViewLayout);
		
		
					LinearLayout layout = new LinearLayout(this);
		            layout.setOrientation(LinearLayout.VERTICAL);
		            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
					layout.addView(titleBar);
					layout.addView(webView);
					layout.addView(titleDivider);
					layout.addView(titleShadow);
		
		            // requestWindowFeature must be called before setContentView, otherwise Android
		            // throws.
		            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		            this.setContentView(layout);
		          }
        	}
         }
      }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity; afterFinish then does the same follow-up as
        // the close button.
        super.onBackPressed();
        afterFinish();
    }

    /**
     * Runs the deferred handlers on the executor, not the UI thread, and applies the slide
     * animation to this activity's exit.
     */
    public void afterFinish() {
        maybeLaunchMain();
        final Context activity = this;
        ExecutorUtil.executeTask(new Runnable() {
        		public void run() {
        			try {
						ExecutorUtil.executeDeferredActionHandlersSynchronous(activity);
					} catch (InterruptedException e) {
						Log.e(TAG, "InterruptedException waiting for \"dismissed\" ActionHandler objects to execute.", e);
					}
        		}
        });
    		overridePendingTransition( slideUpId, slideDownId );
    }

    public void maybeLaunchMain() {
        Context context = getApplicationContext();
        // Do not launch the main app's activity if a dsm deep link is scheduled or the current activity is not the root activity of the running task.
        if( !State.singleton().isDeepLinkScheduled() && isTaskRoot() ) {
            /*
             * launch the main activity with the app on the backstack
             */
            String packageName = context.getPackageName();

            Intent launchIntent =
                context.getPackageManager().getLaunchIntentForPackage(packageName);

            // A null launch intent or an unloadable class throws here, and the catch below drops
            // it.
            try {
                // launchIntent is null when the app has no launcher activity.
                ComponentName component = launchIntent.getComponent();
                String mainActivityClassName = component.getClassName();
                Intent mainIntent =
                    new Intent(context, Class.forName(mainActivityClassName));
                mainIntent.setPackage(packageName);
                M2MServiceUtil.addIntentSignature(context, mainIntent);
                // CLEAR_TASK, used only when the Honeycomb flag is set, wipes the current task so
                // the main activity becomes its new root.
                if (M2mConstants.GTE_HONEYCOMB ) {
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                getApplicationContext().startActivity(mainIntent);
            } catch( Exception ex ) {
                // failures to launch the main activity are ignored
            }
        }
    }
    
    /**
     * Scales by the screen's horizontal physical dpi over 160, not by the density bucket; for
     * example, xdpi 320 turns 22dp into round(22*2) = 44px.
     */
    public int dpToPx(int dp) {
    		DisplayMetrics metrics = getResources().getDisplayMetrics();
    		return Math.round(dp * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

}
