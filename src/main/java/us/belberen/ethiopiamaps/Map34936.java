/*
 * Shows a bundled HTML map in a WebView and supplies it with the device location. After each page
 * load finishes, the activity checks location permissions and registers with the best enabled
 * location provider. Location callbacks store the fix in lastLocation; outside the first-fix phase
 * they also call refreshCurrentLocationMarker in the page, and then unregister. The page reads
 * coordinates, asks for refreshes and starts navigation through the andromomap bridge, and is told
 * to hideMyLocation when permission is refused. The shared flags awaitingFirstFix and pageLoading
 * pick coarse or fine accuracy and decide whether the refresh menu item is expanded.
 */
package us.belberen.ethiopiamaps;

import android.Manifest;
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
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The activity is its own LocationListener, so the same instance is passed to
 * requestLocationUpdates and removeUpdates; that shared identity is what lets stopLocationUpdates
 * unregister it.
 */
public class Map34936 extends AndromoActivity implements LocationListener {

    /**
     * Static, so one checker serves every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet set; onCreate fills it from ScreenConfig only in that case.
     */
    int themeId = -1;
    private int lastIndex = -1;

    WebView webView = null;

    /**
     * Most recent accepted fix, or null before any; the bridge getters read it and the location
     * callbacks write it.
     */
    private Location lastLocation = null;
    private LocationManager locationManager = null;
    
    /**
     * The location paths check this flag (bridge methods, permission check, provider registration,
     * callbacks) and do nothing when it is false.
     */
    boolean locationEnabled = true;
    /**
     * True means the next fix is only stored, not pushed to the page, and startLocationUpdates
     * asks for coarse accuracy. It is set true on every page finish and cleared by the first fix
     * or by a refresh request from the page.
     */
    boolean awaitingFirstFix = true;
    /**
     * True between onPageStarted and onPageFinished, so a menu created mid-load can still show the
     * loading state.
     */
    boolean pageLoading = false;

    /**
     * Null until onCreateOptionsMenu runs; every use checks for null.
     */
    MenuItem refreshMenuItem;

    // INTERFACE EXPOSED TO THE MAP JAVASCRIPT
    public class JavaScriptInterface {
        @JavascriptInterface
        public double getLatitude() {
            // Returns 0 when there is no fix, so the page has to ask isLocationAvailable to tell a
            // real 0 from no location.
            double result = 0;
            if (locationEnabled && lastLocation != null) {
                result = lastLocation.getLatitude();
            }
            return result;
        }

        @JavascriptInterface
        public double getLongitude() {
            double result = 0;
            if (locationEnabled && lastLocation != null) {
                result = lastLocation.getLongitude();
            }
            return result;
        }

        @JavascriptInterface
        public boolean isLocationAvailable() {
            // Same condition the coordinate getters use before returning real values.
            return (locationEnabled && lastLocation != null);
        }

        @JavascriptInterface
        public boolean isNavigationAppAvailable(double latitude, double longitude) {
            boolean result = false;

            if (locationEnabled) {
                // Doubles are concatenated as Java prints them, e.g. latitude 9.0 and longitude
                // 38.7 give "google.navigation:q=9.0,38.7".
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
                List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                // True when at least one activity can handle the intent as a default action.
                result = (activities.size() > 0);
            }

            return result;
        }

        @JavascriptInterface
        public void navigateToLocation(double latitude, double longitude) {
            if (locationEnabled) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
                // Nothing here checks for a handler; isNavigationAppAvailable is the method that
                // reports whether one exists.
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void refreshCurrentLocation() {
            if (locationEnabled) {
                // Clearing the flag before the check makes startLocationUpdates ask for fine
                // accuracy and makes onLocationChanged push the result to the page.
                awaitingFirstFix = false;
                checkLocationPermissions();
            }
        }

        @JavascriptInterface
        public void stopLocationRequest() {
            if (locationEnabled) {
                stopLocationUpdates();
            }
        }
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it; a lookup or invocation
     * failure is swallowed, so an absent method is a no-op.
     */
    private void invokeWebViewMethod(String methodName) {

        // VALIDATE WEB VIEW
        if (webView != null) {
            // INVOKE WEB VIEW METHOD
            try {
                Method method = WebView.class.getMethod(methodName);
                if (method != null) {
                    method.invoke(webView);
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // IGNORE
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Closes an open info window in the page whenever the configuration changes, e.g. on
        // rotation.
        if (webView != null) {
            // CLOSE ANY OPEN INFO WINDOW ON THE WEBPAGE
            runOnUiThread(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // INITIALIZE THEME ID
        if (themeId == -1) {
            themeId = ScreenConfig.getThemeId(this);
        }

        // INITIALIZE TOOL BAR
        setToolbarTitle(R.string.Map34936_activity_title);

        // INITIALIZE MAIN WEB PAGE
        webView = findViewById(R.id.webViewMap);
        if (webView != null) {
            // LOAD MAP JAVASCRIPT INTERFACES
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // Exposes the bridge to page scripts as window.andromomap; only methods marked
            // @JavascriptInterface are reachable.
            webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");

            // LOAD WEB VIEW CLIENT
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // RESET LOCATION LOOKUP FLAG
                    awaitingFirstFix = true;
                    pageLoading = false;

                    // REQUEST LOCATION UPDATES IF ENABLED
                    checkLocationPermissions();

                    if (refreshMenuItem != null) {
                        // Ends the loading state that onPageStarted set through
                        // updateRefreshMenuItem.
                        MenuItemCompat.collapseActionView(refreshMenuItem);
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    pageLoading = true;
                    updateRefreshMenuItem();
                }
            });
            
            // Loads the map page from the app's assets.
            webView.loadUrl("file:///android_asset/Map34936/map.html");
        }

        // INITIALIZE AD BANNER
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // The banner is loaded here and again in onDelayedAdLoad.
        AdBannerLoader.loadBanner(this, contentAdLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // INITIALIZE MENU
        getMenuInflater().inflate(R.menu.map_options_menu, menu);

        // REMEMBER REFRESH MENU ITEM
        refreshMenuItem = menu.findItem(R.id.refresh);

        // If the load began before the menu existed, onPageStarted found refreshMenuItem null;
        // this brings the item up to date.
        if (pageLoading) {
            updateRefreshMenuItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // LOAD BANNER AD WHEN TIME PERMITS
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdBannerLoader.loadBanner(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onLocationChanged(Location location) {
        if (locationEnabled && location != null) {
            // First fix: keep it and stop listening without notifying the page, which can read it
            // through the bridge.
            if (awaitingFirstFix) {
                // STASH LOCATION
                lastLocation = location;

                // UNREGISTER FOR LOCATION UPDATES
                stopLocationUpdates();

                // RESET REQUEST FLAG
                awaitingFirstFix = false;
            }
            else if (webView != null) {
                Runnable runnable;
                boolean newLocation = false;

                // ANALYZE LOCATION UPDATE
                if (lastLocation == null) {
                    // NEW LOCATION FIX
                    lastLocation = location;
                    newLocation = true;
                }
                else if (!location.hasAccuracy() || !lastLocation.hasAccuracy()) {
                    // NEW LOCATION FIX
                    lastLocation = location;
                    newLocation = true;
                }
                else if (((int)(location.getAccuracy() - lastLocation.getAccuracy())) < 0) {
                    // NEW LOCATION FIX
                    lastLocation = location;
                    newLocation = true;
                }

                // true tells the page the stored fix changed; false asks it to refresh the marker
                // with the fix it already has.
                if (newLocation) {
                    // REFRESH MAP START LOCATION (ACCOUNTING FOR IMPROVED ACCURACY)
                    runnable = new Runnable() {
                        public void run() {
                            webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                        }
                    };
                }
                else {
                    // REFRESH MAP CURRENT LOCATION (REGARDLESS OF ACCURACY)
                    runnable = new Runnable() {
                        public void run() {
                            webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                        }
                    };
                }

                // TRIGGER LOCATION CHANGE EVENT ON THE WEBPAGE
                runOnUiThread(runnable);

                // UNREGISTER FOR LOCATION UPDATES
                stopLocationUpdates();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        if (item.getItemId() == R.id.refresh) {
            consumed = true;

            // Reloading runs onPageStarted and onPageFinished again, which shows the loading state
            // and starts a new first-fix request.
            webView.reload();
        }

        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // PAUSE THE WEB VIEW
        invokeWebViewMethod("onPause");

        // UNREGISTER FOR LOCATION UPDATES
        stopLocationUpdates();
    }

    public void onProviderDisabled(String provider) {}

    public void onProviderEnabled(String provider) {}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request code 1 matches both requestPermissions calls in checkLocationPermissions.
            case 1: {
                // VALIDATE IF THE PERMISSION WAS GRANTED
                boolean permissionsGranted = false;
                // An empty result array, which Android delivers when the request is interrupted,
                // counts as denied, as does any single denial.
                if (grantResults.length > 0) {
                    permissionsGranted = true;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            permissionsGranted = false;
                            break;
                        }
                    }
                }

                if (permissionsGranted) {
                    // PERMISSION WAS GRANTED
                    startLocationUpdates();
                }
                else {
                    // Tells the page to drop its location display when permission is refused.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            webView.loadUrl("javascript:hideMyLocation()");
                        }
                    });
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // RESUME THE WEB VIEW
        invokeWebViewMethod("onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {}

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * INITIALIZATION METHODS
     */
    protected void setContentView() {
        // Supplies the layout holding webViewMap and contentAdLayout, which onCreate and
        // onDelayedAdLoad look up by id.
        setContentView(R.layout.map_main);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map34936_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Map";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared checker with the "material"
        // argument.
        return parentChecker.isParentReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * LOCATION METHODS
     */
    static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Three paths: both permissions held starts updates; no rationale needed asks the system
     * directly; otherwise an explanation dialog comes first.
     */
    private void checkLocationPermissions() {
        if (locationEnabled) {
            if (ContextCompat.checkSelfPermission(Map34936.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Map34936.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates();
            }
            else if (!ActivityCompat.shouldShowRequestPermissionRationale(Map34936.this, "android.permission.ACCESS_FINE_LOCATION") &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(Map34936.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                // NO EXPLANATION NEED, SO REQUEST THE PERMISSION
                ActivityCompat.requestPermissions(Map34936.this, locationPermissions, 1);
            }
            else {
                // One listener serves both buttons: OK repeats the permission request, Cancel
                // hides the location in the page.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // REQUEST THE LOCATION PERMISSION
                                ActivityCompat.requestPermissions(Map34936.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        webView.loadUrl("javascript:hideMyLocation()");
                                    }
                                });
                                break;
                        }
                    }
                };

                // Dismissing the dialog without a button, e.g. with back, also hides the location.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // CANCELED
                                webView.loadUrl("javascript:hideMyLocation()");
                            }
                        });
                    }
                };

                // EXPLAIN TO THE USER, THEN REQUEST THE LOCATION PERMISSION
                new AlertDialog.Builder(Map34936.this)
                        .setMessage(getString(R.string.location_permission_request))
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setNegativeButton(android.R.string.cancel, onClickListener)
                        .setOnCancelListener(onCancelListener)
                        .create()
                        .show();
            }
        }
    }

    /**
     * LOCATION UPDATE METHODS
     */
    private void stopLocationUpdates() {
        // UNREGISTER FOR LOCATION UPDATES
        if (locationEnabled && locationManager != null) {
            // locationManager stays null until startLocationUpdates has run, so calling this
            // earlier does nothing.
            locationManager.removeUpdates(this);
        }
    }

    final void startLocationUpdates() {
        if (locationEnabled) {
            // ACQUIRE A REFERENCE TO THE LOCATION MANAGER
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            if (locationManager != null) {
                // ACQUIRE A BEST PROVIDER AND REGISTER FOR LOCATION UPDATES
                Criteria criteria = new Criteria();

                // The automatic request after a page load uses coarse accuracy; an explicit
                // refresh from the page asks for fine.
                if (awaitingFirstFix) {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                } else {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                }

                // Only enabled providers are considered; a null result means nothing is registered
                // and the page is not told.
                final String bestProvider = locationManager.getBestProvider(criteria, true);

                if (bestProvider != null) {
                    // Zero minimum time and distance deliver fixes as soon as they come;
                    // onLocationChanged unregisters after the first.
                    locationManager.requestLocationUpdates(bestProvider, 0, 0, this);

                    // INITIALIZE WITH THE LAST KNOWN LOCATION, IF THE PROVIDER HAS ONE
                    Location lastKnownLocation = locationManager.getLastKnownLocation(bestProvider);
                    if (lastKnownLocation != null) {
                        lastLocation = lastKnownLocation;
                    }
                }
            }
        }
    }

    /**
     * MENU UPDATE METHODS
     */
    protected final void updateRefreshMenuItem() {
        // Expands the item's action view for the duration of a load; onPageFinished collapses it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }
}
