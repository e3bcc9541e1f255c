/*
 * Cordova plugin that lays a native WebView over the activity's content frame, slides it sideways,
 * steps back in its history and removes it. It also adds booking analytics for OpenTable and
 * BookATable pages. showNativeWebView builds the view on the UI thread, replacing any earlier one,
 * and execute stores the config in publicMainObj, which the JavaScript bridge reads later. The
 * WebViewClient resolves the show callback once, on the first finished page, and shows and hides a
 * progress dialog. On a load error it removes the view and reports the error. A null wb means no
 * view is open, and every action relies on that.
 */
package com.garledor.EmbeddedWebView;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmbeddedWebView extends CordovaPlugin {

	/**
	 * The activity's content frame, looked up when a view is created and used again to remove the
	 * view.
	 */
	public FrameLayout currentLayout;
	/**
	 * The WebView now shown, or null; isNativeWebViewOpened and closeNativeWebView depend on null
	 * meaning closed.
	 */
	public WebView wb;
	private static String OPENTABLE_PLATFORM = "opentable";
	private static String BOOKATABLE_PLATFORM = "bookatable";
	
	/**
	 * Reset for each new view so that only its first finished page calls success on the show
	 * callback.
	 */
	public boolean isFirstOpen = false;
	/**
	 * Allows one BookATable analytics event per opened view; closeNativeWebView resets it.
	 */
	public boolean bookATableAlreadySentRequest = false;
	/**
	 * Becomes true once the confirmation URL is seen, so each later resource load injects the
	 * covers script again until the bridge reports or the view closes.
	 */
	public boolean bookATableStopCheckingUrl = false;
	
	/**
	 * Created in onPageStarted and dismissed in onPageFinished and onReceivedError.
	 */
	public ProgressDialog nativeProgress;
	
	/**
	 * Config of the latest show request, read by the bookATableJavaScript bridge when it reports
	 * covers.
	 */
	public JSONObject publicMainObj;

	/**
	 * Preliminary method to access all the function of the plugin
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Log.d("nora_native", "printing the action: - " + action);
		if (action.equals("showNativeWebView")) {
			showNativeWebView(args.getJSONObject(0), callbackContext);
			// Set after the UI runnable is posted; the view code uses its own captured obj, and
			// only the bridge reads this field.
			publicMainObj = args.getJSONObject(0);
		} else if (action.equals("closeNativeWebView")) {
			closeNativeWebView(callbackContext);
		} else if (action.equals("moveNativeWebViewToRight")) {
			moveNativeWebViewToRight(callbackContext);
		} else if (action.equals("moveNativeWebViewToLeft")) {
			moveNativeWebViewToLeft(callbackContext);
		} else if (action.equals("androidHistoryBack")) {
			androidHistoryBack(callbackContext);
		} else if (action.equals("isNativeWebViewOpened")) {
			isNativeWebViewOpened(callbackContext);
		} else {
			// Returning false tells Cordova that the action is unknown.
			return false;
		}
		return true;
	}
	
	/**
	 * Method call method startCreateNativeWebView with the given mainObj
	 * @param mainObj JSONObject with the data
	 * @param callbackContext Callback object to return to cordova
	 */
	public void showNativeWebView(JSONObject mainObj, CallbackContext callbackContext) {
		Log.d("nora_native", "Printing from show web view");
		startCreateNativeWebView(mainObj, callbackContext);
	}
	
	public void startCreateNativeWebView(final JSONObject obj, final CallbackContext callbackContext){
		Log.d("nora_native", "Adding new webView");
		this.cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {

					// The default "general" matches neither platform constant, so no booking
					// analytics run.
					final String websitePlatform = (obj.has("website_platform")) ? obj.getString("website_platform" ): "general";
					DisplayMetrics metrics = EmbeddedWebView.this.cordova.getActivity().getApplicationContext().getResources().getDisplayMetrics();
					EmbeddedWebView.this.currentLayout = EmbeddedWebView.this.cordova.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);				
					// Any earlier view is removed and destroyed first, so at most one overlay
					// exists.
					if (EmbeddedWebView.this.wb != null) {
						EmbeddedWebView.this.currentLayout.removeView(EmbeddedWebView.this.wb);
						EmbeddedWebView.this.wb.destroy();
					}
					isFirstOpen = false;
					// Height is the screen height minus 118 dp; at density 3.0 on a 1920 px screen
					// that is 1920 - 354 = 1566 px.
					final int altezza = metrics.heightPixels - (int) dpToPx(118);
					EmbeddedWebView.this.wb = new WebView(
							EmbeddedWebView.this.cordova.getActivity());
					FrameLayout.LayoutParams parametri = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, altezza);
					parametri.gravity = Gravity.CENTER;
					EmbeddedWebView.this.wb.setLayoutParams(parametri);
					
					EmbeddedWebView.this.currentLayout.addView(EmbeddedWebView.this.wb, parametri);
					EmbeddedWebView.this.wb.getSettings().setBuiltInZoomControls(true);
					EmbeddedWebView.this.wb.getSettings().setSupportZoom(true);		
					EmbeddedWebView.this.wb.loadUrl(obj.getString("webview_url"));
					EmbeddedWebView.this.wb.getSettings().setDomStorageEnabled(true);
					EmbeddedWebView.this.wb.getSettings().setJavaScriptEnabled(true);
					// Exposes the bridge to page script as window.RetrieveValue, so the injected
					// BookATable script can call RetrieveValue.getCoversNumber.
					EmbeddedWebView.this.wb.addJavascriptInterface(new bookATableJavaScript(), "RetrieveValue");
					
					

					EmbeddedWebView.this.wb.setWebViewClient(new WebViewClient() {
					 

						@Override
						public void onPageFinished(WebView view, String url) {

							try {
								Log.d("bookatable", "Printing the current URL: - " + url);
								if (obj.has("webview_snippet_url")) {
									// Adds the configured snippet as a script tag after every
									// finished page, not only the first.
									view.loadUrl("javascript: " + getJavascriptFromUrl(obj.getString("webview_snippet_url")));
								}
	                            view.setVisibility(View.VISIBLE);
	                            view.requestFocus();
	                            view.setFocusable(true);
	                            view.setFocusableInTouchMode(true);
	                            if(websitePlatform.equals(OPENTABLE_PLATFORM)) {
	                            	// Checks every finished OpenTable URL, so each matching
	                            	// confirmation page sends an event.
	                            	OpenTableAnalytics.checkBookingAnalytics(obj, url);
	                            }
	                          
	                            // Later page loads in the same view do not call the show callback
	                            // again.
	                            if(!isFirstOpen) {
	                            callbackContext.success("page_laoded");
	                            
	                            isFirstOpen = true;
	                            }
	                            
	                          nativeProgress.dismiss();
							} catch (Exception t) {
								Log.d("nora_native", "Error on gettig javascript snippet" + t.toString());
							}

						}
						
						public void onPageStarted(WebView view, String url, Bitmap favicon) {
							Log.d("nora_spinner", "I m printing from the page started");
							// Shows a dialog only while the view is visible and no dialog is up,
							// so redirects do not stack dialogs.
							if(view.getVisibility() == View.VISIBLE && (nativeProgress == null || !nativeProgress.isShowing())) {
								nativeProgress = ProgressDialog.show(EmbeddedWebView.this.cordova.getActivity(),
										"", "Loading...", true);
							}
                        }
						
						@Override
						public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
							
							// Clearing wb makes isNativeWebViewOpened report false after a failed
							// load.
							EmbeddedWebView.this.currentLayout.removeView(EmbeddedWebView.this.wb);
							EmbeddedWebView.this.wb = null;
							
							try {
								nativeProgress.dismiss();
							} catch(Throwable e) {
								Log.d("nora_spinner", "The spinner is not on the screen");
							}
							
							// The failure goes to the same callback that would have received
							// "page_laoded".
							callbackContext.error("Erorr while loading the page");
							Log.d("nora_url", "Nora WebView Error: " + description);
                       }
						
						@Override
						public void onLoadResource(WebView view, String url) {
							try {
								// Once the confirmation page is reached, keep injecting the script that reads the covers
								if (obj.has("track_analytics") && obj.getBoolean("track_analytics") && websitePlatform.equals(BOOKATABLE_PLATFORM)) {
									// The first match is on the exact configured URL; after that
									// the flag alone keeps injection going for later resource
									// loads.
									if (url.equals(obj.getJSONArray("analytics_keys").getJSONObject(0).getString("bookatable_confirmation_url_android")) ||  bookATableStopCheckingUrl) {
										String javascriptString = obj.getJSONArray("analytics_keys").getJSONObject(0).getString("bookatable_confirmation_parameter_android");
										// The configured parameter string is passed to loadUrl
										// unchanged.
										wb.loadUrl(javascriptString);
										bookATableStopCheckingUrl = true;
									}
								}
							} catch(Exception e) {
								
							}
						};
                        
                        @Override
						public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
							// Any SSL error cancels the load instead of going on with it.
							handler.cancel();
						}
						
					});
					
					EmbeddedWebView.this.wb.setOnKeyListener(new View.OnKeyListener() {
						
						@Override
						public boolean onKey(View view, int keyCode, KeyEvent event) {
							Log.d("nora_touch", "Printing on key event: - " + event.toString());
							boolean handled = false;
			                switch (keyCode) {
			                  case KeyEvent.KEYCODE_BACK:
			                	  // The back key is consumed only when history exists; otherwise
			                	  // false lets the activity handle it. goBack runs on key-up,
			                	  // while key-down is consumed too.
			                	  handled = EmbeddedWebView.this.wb.canGoBack();
			                	  if (handled && event.getAction() == KeyEvent.ACTION_UP) {
			                		  EmbeddedWebView.this.wb.goBack();
			                	  }
			                      break;
			                  default:
			                	  handled = false;
			                      break;

			                }
			               return handled;
			                
						}
					});
					
				} catch (Throwable t) {
					Log.d("nora_native", "Error creating the webview: - " + t.toString());
				}
			}
		});
	}
	
	public String getJavascriptFromUrl(String url) {
		// The url is placed between double quotes unchanged, so a quote in it would end the string
		// literal.
		return "var headElement = document.getElementsByTagName(\"head\")[0]; var newJssnip = document.createElement(\"script\"); newJssnip.type = \"text/javascript\"; newJssnip.src = \"" + url + "\"; headElement.appendChild(newJssnip);";
	}

	/*
	 * Method that convert the given dp to a pixel value
	 */
	public float dpToPx(int dp) {
		// Pixels = dp × screen density; for example 274 dp at density 2.0 gives 548 px.
		Resources r = cordova.getActivity().getResources();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}

	/**
	 * Method that moves the native 'x' coordinates to the right
	 * @param callbackContext Callback object used to comunicate to Cordova
	 */
	public void moveNativeWebViewToRight(CallbackContext callbackContext) {
		try {
			// Slides the view 274 dp to the right; no result is sent to callbackContext, and a
			// null wb is caught and logged.
			wb.animate()
			.translationX((int) dpToPx(274))
			.withLayer(); 
		} catch (Throwable e) {
			Log.d("embedded_web_view", "error on moving native webview");
		}
	}
	
	/**
	 * Moves the native 'x' coordinates to the left
	 * @param callbackContext Callback object used to comunicate to Cordova
	 */
	public void moveNativeWebViewToLeft(CallbackContext callbackContext) {
		try {
			// Translation 0 returns the view to its original x position.
			wb.animate()
			.translationX(0)
			.withLayer(); 
		} catch (Throwable e) {
			Log.d("embedded_web_view", "error on moving native webview");
		}
	}
	
	public void androidHistoryBack(final CallbackContext callbackContext) {
		try {
			Log.d("nora_native", "Printing from android back ");
			// The try covers only posting the runnable; anything thrown inside run happens later
			// on the UI thread.
			cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
            	EmbeddedWebView.this.wb.goBack();
            	callbackContext.success("Back in the history");
            	
            }
		});
		} catch (Throwable t) {
			Log.d("nora_native", "Printing error from android back " + t.toString());
		}
		
	}
	
	public void isNativeWebViewOpened(final CallbackContext callbackContext) {
		try {
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// Runs on the UI thread, where wb is assigned, and answers with the strings
					// "true" or "false".
					if (wb != null) {
						callbackContext.success("true");
					} else {
						callbackContext.success("false");
					}
				}
			});
		} catch (Throwable t) {
			Log.d("nora_native", "Error from check if native webview opened: - " + t.toString());
		}
	}
	
	/**
	 * Method that close the current webview opened
	 * @param callbackContext Callback object used to comunicate to Cordova
	 */
	public void closeNativeWebView(final CallbackContext callbackContext) {
		cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
            	// Resetting both flags lets the next opened view report BookATable covers again.
            	bookATableAlreadySentRequest = false;
            	bookATableStopCheckingUrl = false;
            	if (currentLayout != null) {
            		currentLayout.removeView(wb);
            	}
    			// No result is sent; clearing wb makes isNativeWebViewOpened report false.
    			wb = null;
            }
		});
	}

	@Override
	public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        // Passes the activity's pause and resume on to the WebView while one is open.
        if(wb != null) {
        	wb.onPause();
        }
    }
	@Override
	public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        if(wb != null) {
        	wb.onResume();
        }
    }
	
	/**
	 * JavaScript bridge object. Its methods are called by page script on a WebView thread, not the
	 * UI thread.
	 */
	public class bookATableJavaScript {
		@JavascriptInterface
		public void getCoversNumber(String covers) {
			// Sends the event only once per view, then clears the stop flag so the script is no
			// longer injected on each resource load.
			if (!bookATableAlreadySentRequest) {
				BookATableAnalytics.startSendBookATableAnalyticsRequest(publicMainObj, covers);
				bookATableAlreadySentRequest = true;
				bookATableStopCheckingUrl = false;
			}
		}
		
		
	}

}
