/*
 * Shows a map page bundled as an app asset in a WebView and passes it the device location through
 * a JavaScript bridge registered as "andromomap". Page script reads the stored fix through the
 * bridge getters and asks for fresh fixes through the bridge. The activity checks runtime
 * permission, listens to the best enabled location provider, and sends results back by loading
 * javascript: URLs such as refreshCurrentLocationMarker and hideMyLocation. The bridge, the page
 * callbacks and the location callbacks all share lastLocation, firstFix, pageLoading and
 * locationEnabled. Each page load starts with a coarse fix that is stored without telling the
 * page. Later refreshes from the page use fine accuracy and update the marker, and updates are
 * removed after each accepted fix and on pause.
 */
package us.belberen.ethiopiamaps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

@SuppressLint("NewApi")
public class Map34933 extends AndromoActivity implements LocationListener
{
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Both permissions are always requested together with request code 1, which
	 * onRequestPermissionsResult matches to start updates or hide the marker.
	 */
	static String locationPermissions[] = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * -1 means not yet resolved; onCreate fills it from ScreenConfig only while it is still -1.
	 */
	int themeId = -1;
	private int pendingState = -1;
	WebView webView = null;
	MenuItem refreshMenuItem;
	/**
	 * Most recent accepted fix, null until the first one arrives; the bridge getters read it.
	 */
	private Location lastLocation = null;
	private LocationManager locationManager = null;
	/**
	 * Guards every location path: while false, the getters return 0, the availability checks
	 * return false and no updates start.
	 */
	boolean locationEnabled = true;
	/**
	 * True after each page load. It selects coarse accuracy in startLocationUpdates and makes
	 * onLocationChanged store the fix without updating the page.
	 */
	boolean firstFix = true;
	/**
	 * Set when a page load starts and cleared when it finishes, so a menu created mid-load can
	 * still show the loading state.
	 */
	boolean pageLoading = false;

	/**
	 * Methods here are called from page script, and WebView runs bridge calls off the UI thread,
	 * so every WebView call below is posted with runOnUiThread.
	 */
	public class JavaScriptInterface {
		@SuppressLint("JavascriptInterface")
		@JavascriptInterface
		public double getLatitude() {
			if (locationEnabled && lastLocation != null) {
				return lastLocation.getLatitude();
			}
			// 0 is also a valid coordinate, so page script must check isLocationAvailable to tell
			// a real fix from no fix.
			return 0;
		}
		
		@SuppressLint("JavascriptInterface")
		@JavascriptInterface
		public double getLongitude() {
			if (locationEnabled && lastLocation != null) {
				return lastLocation.getLongitude();
			}
			return 0;
		}
		
		@SuppressLint("JavascriptInterface")
		@JavascriptInterface
		public boolean isLocationAvailable() {
			return locationEnabled && lastLocation != null;
		}
		
		@SuppressLint("JavascriptInterface")
		@JavascriptInterface
		public boolean isNavigationAppAvailable(double dstLatitude, double dstLongitude) {
			if (locationEnabled) {
				// Doubles are joined into the URI as text; for example, 9.03 and 38.74 give
				// "q=9.03,38.74".
				Intent navigationIntent = new Intent(android.content.Intent.ACTION_VIEW, 
						Uri.parse("google.navigation:q=" + dstLatitude + "," + dstLongitude));
				// True when at least one activity can handle the navigation URI as a default
				// action.
				List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(navigationIntent, PackageManager.MATCH_DEFAULT_ONLY);
				return resolveInfo.size() > 0;
			}
			return false;
		}

		@SuppressLint("JavascriptInterface")
		@JavascriptInterface
		public void navigateToLocation(double dstLatitude, double dstLongitude) {
			if (locationEnabled) {
				Intent navigationIntent = new Intent(android.content.Intent.ACTION_VIEW, 
						Uri.parse("google.navigation:q=" + dstLatitude + "," + dstLongitude));
				startActivity(navigationIntent);
			} 
		}
		
		@SuppressLint("JavascriptInterface")
		@JavascriptInterface
		public void refreshCurrentLocation() {
			if (locationEnabled) {
				// Clearing firstFix makes the next request use fine accuracy and makes the
				// resulting fix update the page marker.
				firstFix = false;

				// Updates start only when both fine and coarse permission are granted; otherwise
				// the user is asked directly or shown a rationale first.
				if (ContextCompat.checkSelfPermission(Map34933.this, Manifest.permission.ACCESS_FINE_LOCATION) 
						== PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Map34933.this, 
								Manifest.permission.ACCESS_COARSE_LOCATION)
								== PackageManager.PERMISSION_GRANTED){
					startLocationUpdates();
				} else {
					// Should we show an explanation?
					if (!(ActivityCompat.shouldShowRequestPermissionRationale(Map34933.this, Manifest.permission.ACCESS_FINE_LOCATION) 
							|| ActivityCompat.shouldShowRequestPermissionRationale(Map34933.this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
						// No explanation needed, we can request the permission.
						ActivityCompat.requestPermissions(Map34933.this, locationPermissions, 1);

					} else {
						// In the rationale dialog, OK asks the user for permission again, while
						// Cancel or dismissing the dialog hides the location marker on the page.
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case DialogInterface.BUTTON_NEGATIVE:
										runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												webView.loadUrl("javascript:hideMyLocation()");
											}
										});
									break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Map34933.this, locationPermissions, 1);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										webView.loadUrl("javascript:hideMyLocation()");
									}
								});
							}
						};
						new AlertDialog.Builder(Map34933.this).
						setMessage(message).
						setPositiveButton(android.R.string.ok, requestListener).
						setNegativeButton(android.R.string.cancel, requestListener).
						setOnCancelListener(cancelListener).
						create().
						show();
					}
				}
			}
		}

		@SuppressLint("JavascriptInterface")
		@JavascriptInterface
		public void stopLocationRequest() {
			if (locationEnabled) {
				// Lets the page stop a pending fix; the bridge has no other way to remove the
				// listener.
				stopLocationUpdates();
			}
		}
	}

	// Calls a no-argument WebView method (e.g. onPause/onResume) by name through reflection
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				if (method != null) {
					method.invoke(webView);
				}
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {}
		}
	}

	private void stopLocationUpdates() {
		// Does nothing if startLocationUpdates never obtained a manager.
		if (locationEnabled && locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	final void startLocationUpdates() {

		if (locationEnabled) {
			// The manager is fetched again on every call, and stopLocationUpdates relies on this
			// stored reference.
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null) {
				Criteria criteria = new Criteria();

				if (firstFix) {
					criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				} else {
					criteria.setAccuracy(Criteria.ACCURACY_FINE);
				}

				// Only enabled providers are considered; if none fits the criteria, nothing is
				// requested and the page gets no reply.
				final String bestProvider = locationManager.getBestProvider(criteria, true);
				if (bestProvider != null) {
					// Zero time and zero distance deliver every update, so onLocationChanged
					// removes the listener itself after one accepted fix.
					locationManager.requestLocationUpdates(bestProvider, 0, 0, this);
					// A provider with no cached fix leaves any earlier fix in place.
					Location lastKnownLocation = locationManager.getLastKnownLocation(bestProvider);
					if (lastKnownLocation != null) {
						lastLocation = lastKnownLocation;
					}
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view while a page loads; onPageFinished collapses it
	 * again.
	 */
	protected final void disableRefreshItem() {

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Map34933_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Map";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker, passing "material" as its second argument.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Closes any open info window on the map page so it does not stay open after a rotation or
		// other configuration change.
		super.onConfigurationChanged(newConfig);

		if (webView != null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					webView.loadUrl("javascript:closeActiveInfoWindow()");
				}
			});
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (themeId == -1) {
			themeId = ScreenConfig.getThemeId(this); 
		}

		setToolbarTitle(R.string.Map34933_activity_title);
		webView = findViewById(R.id.webViewMap);

		if (webView != null) {
			final WebSettings webSettings = webView.getSettings();
			// JavaScript must be on for the page to reach the bridge and for the javascript: URLs
			// used here to run.
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			// Page script must use the name "andromomap" to reach these methods.
			webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

			WebViewClient wvClient = new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {
					// Every load, including a reload from the refresh item, resets firstFix so the
					// first fix after it is coarse and silent.
					firstFix = true;
					pageLoading = false;

					if (locationEnabled) {

						if (ContextCompat.checkSelfPermission(Map34933.this, Manifest.permission.ACCESS_FINE_LOCATION)
								== PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Map34933.this,
										Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
							startLocationUpdates();
						} else {
							// Should we show an explanation?
							if (!(ActivityCompat.shouldShowRequestPermissionRationale(Map34933.this, Manifest.permission.ACCESS_FINE_LOCATION)
									|| ActivityCompat.shouldShowRequestPermissionRationale(Map34933.this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
								// No explanation needed, we can request the permission.
								ActivityCompat.requestPermissions(Map34933.this, locationPermissions, 1);

							} else {
								String message = getString(R.string.location_permission_request);
								DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialogInterface, int which) {

										switch(which) {
											case DialogInterface.BUTTON_NEGATIVE:
												runOnUiThread(new Runnable() {

													@Override
													public void run() {
														webView.loadUrl("javascript:hideMyLocation()");
													}
												});
											break;
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Map34933.this, locationPermissions, 1);
											break;
										}
									}
								};
								DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
									
									@Override
									public void onCancel(DialogInterface dialog) {
										runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												webView.loadUrl("javascript:hideMyLocation()");
											}
										});
									}
								};
								new AlertDialog.Builder(Map34933.this).
								setMessage(message).
								setPositiveButton(android.R.string.ok, requestListener).
								setNegativeButton(android.R.string.cancel, requestListener).
								setOnCancelListener(cancelListener).
								create().
								show();
							}		
						}
					}
					
					// Ends the loading state that onPageStarted set through disableRefreshItem.
					if (refreshMenuItem != null) {
						MenuItemCompat.collapseActionView(refreshMenuItem);	
					}
				}
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					pageLoading = true;
					disableRefreshItem();
				}
			};

			webView.setWebViewClient(wvClient);
			// The map page ships with the app, under the assets folder Map34933.
			webView.loadUrl("file:///android_asset/Map34933/map.html");
		}
		
		AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.map_options_menu, menu);

		// The menu can be created after onPageStarted has already run, so the loading state is
		// applied here as well.
		refreshMenuItem = menu.findItem(R.id.refresh);
		
		if (pageLoading) {
			disableRefreshItem();
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Retries the banner in the same container that onCreate used.
		AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		if (locationEnabled && location != null) {
			// The first fix after a page load is stored without telling the page. firstFix is
			// then cleared so later fixes, such as those after refreshCurrentLocation, update the
			// marker.
			if (firstFix) {
				lastLocation = location;
				stopLocationUpdates();
				firstFix = false;
			} else {
				if (webView != null) {
					Runnable newLocationRunnable;

					// With no earlier fix, the new one is accepted and the marker is refreshed.
					if (lastLocation == null) {
						lastLocation = location;
						newLocationRunnable = new Runnable() {

							@Override
							public void run() {
								webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");					
							}
						};
					} else  if (location.hasAccuracy() && lastLocation.hasAccuracy()){						
						// Replaces the fix only when the new accuracy radius is smaller by at
						// least one whole meter after truncation. For example, 12.5 against 20.0
						// gives (int)-7.5 = -7, so the new fix is kept, but 19.6 against 20.0
						// gives (int)-0.4 = 0, so the old fix stays and the page gets
						// refreshCurrentLocationMarker(false).
						if ((int)(location.getAccuracy() - lastLocation.getAccuracy()) < 0) {
							lastLocation = location;
							newLocationRunnable = new Runnable() {

								@Override
								public void run() {
									webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");					
								}
							};	
						} else {
							newLocationRunnable = new Runnable() {

								@Override
								public void run() {
									webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");						
								}
							};
						}
					} else {
						// If either fix has no accuracy value, the newer fix wins.
						lastLocation = location;
						newLocationRunnable = new Runnable() {

							@Override
							public void run() {
								webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");					
							}
						};
					}

					runOnUiThread(newLocationRunnable);
					// Each refresh yields a single update; the page must call
					// refreshCurrentLocation again for another.
					stopLocationUpdates();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();

		switch (itemId) {
		case R.id.refresh:
			// Reloading runs onPageStarted and onPageFinished again, which shows the loading state
			// and starts a new coarse first fix.
			webView.reload();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and removes location updates so none are delivered while the activity
		// is in the background.
		invokeWebViewMethod("onPause");
		stopLocationUpdates();
	}

	@Override
	public void onProviderDisabled(String provider) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				boolean permissionsGranted = false;

				// An empty result array, as when the request is interrupted, counts as denied,
				// just like any single refusal.
				if (grantResults.length > 0) {
					permissionsGranted = true;

					for (int grantResult : grantResults) {

						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							permissionsGranted = false;
							break;
						}
					}
				}
				if (permissionsGranted) {
					startLocationUpdates();
				} else {
					// A denial tells the page to hide its location marker.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							webView.loadUrl("javascript:hideMyLocation()");
						}
					});
				}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes only the WebView; location updates restart only when the page or a reload asks
		// for them.
		invokeWebViewMethod("onResume");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		// The map_main layout must provide webViewMap and contentAdLayout, which onCreate looks
		// up.
		setContentView(R.layout.map_main);
	}
}
