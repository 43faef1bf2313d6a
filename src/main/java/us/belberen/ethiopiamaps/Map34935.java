/*
 * Shows a local HTML map page in a WebView and feeds it the device location through a JavaScript
 * bridge named andromomap. Each finished page load resets firstFix and checks location
 * permissions. Once both are held, a coarse one-shot fix is stored without telling the page, and
 * later refreshes requested by the page use fine accuracy and call refreshCurrentLocationMarker in
 * the page. Location updates stop after each accepted fix and on pause, so the page must ask again
 * for newer positions. Permission denial or dismissing the explanation dialog calls hideMyLocation
 * in the page, and the refresh menu item shows progress while a page loads.
 */
package us.belberen.ethiopiamaps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Acts as its own LocationListener, so removeUpdates(this) in stopLocationUpdates cancels the
 * requests made in startLocationUpdates.
 */
public class Map34935 extends AndromoActivity implements LocationListener {
    /**
     * Both permissions are requested together with request code 1, which
     * onRequestPermissionsResult matches.
     */
    static final String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays at -1 until onCreate fills it from ScreenConfig; a value set before onCreate is kept.
     */
    int themeId = -1;
    private int savedIndex = -1;
    WebView webView = null;
    /**
     * Latest accepted fix, read by the JavaScript bridge; while null the page is told no location
     * is available and gets 0.0 for both coordinates.
     */
    private Location lastLocation = null;
    private LocationManager locationManager = null;
    /**
     * Every location path, including each bridge method, checks this flag first.
     */
    boolean locationEnabled = true;
    /**
     * True after each page load, which selects a coarse fix stored silently; false once that fix
     * arrives or the page asks for a refresh, which selects fine accuracy and marker updates.
     */
    boolean firstFix = true;
    MenuItem refreshMenuItem;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can still
     * show progress.
     */
    boolean pageLoading = false;

    // Calls a no-argument WebView method by name, if it exists.
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                if (method != null) {
                    // An exception thrown by the called method arrives as
                    // InvocationTargetException and is ignored, leaving the WebView as it was.
                    method.invoke(this.webView);
                }
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Three outcomes: both permissions held starts updates at once; no rationale due issues the
     * system request with code 1; otherwise a dialog explains first and its listeners choose
     * between requesting and hiding the location.
     */
    static void requestLocationAccess(Map34935 map) {
        if (map.locationEnabled) {
            if (ContextCompat.checkSelfPermission(map, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(map, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                map.startLocationUpdates();
                return;
            }
            // Also reached on a first request, when no rationale is due yet, so the system prompt
            // appears without the explanation dialog.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(map, "android.permission.ACCESS_FINE_LOCATION")
                    && !ActivityCompat.shouldShowRequestPermissionRationale(map, "android.permission.ACCESS_COARSE_LOCATION")) {
                ActivityCompat.requestPermissions(map, locationPermissions, 1);
                return;
            }
            // Explain why the location is needed before asking again
            String message = map.getString(R.string.location_permission_request);
            PermissionDialogClickListener clickListener = new PermissionDialogClickListener(map);
            PermissionDialogCancelListener cancelListener = new PermissionDialogCancelListener(map);
            new AlertDialog.Builder(map).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
        }
    }

    private void stopLocationUpdates() {
        // locationManager is only assigned in startLocationUpdates; before that call there are no
        // updates to remove.
        if (this.locationEnabled && this.locationManager != null) {
            this.locationManager.removeUpdates(this);
        }
    }

    final void startLocationUpdates() {
        if (this.locationEnabled) {
            this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (this.locationManager != null) {
                Criteria criteria = new Criteria();
                // The first fix after a load may come from a less precise provider.
                if (this.firstFix) {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                } else {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                }
                // With enabledOnly true only providers that are switched on are chosen; null means
                // none fits, so no request is made and the page gets no fresh fix.
                String bestProvider = this.locationManager.getBestProvider(criteria, true);
                if (bestProvider != null) {
                    // Zero interval and distance ask for the next fix as soon as possible;
                    // onLocationChanged stops updates after one accepted fix, so this acts as a
                    // single request.
                    this.locationManager.requestLocationUpdates(bestProvider, 0L, 0.0f, this);
                    // A provider with no cached fix leaves any earlier fix in place.
                    Location lastKnownLocation = this.locationManager.getLastKnownLocation(bestProvider);
                    if (lastKnownLocation != null) {
                        this.lastLocation = lastKnownLocation;
                    }
                }
            }
        }
    }

    /**
     * The expanded action view of the refresh item serves as the loading indicator; PageClient
     * collapses it when the page finishes.
     */
    protected final void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map34935_activity_title);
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
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (this.webView != null) {
            // On each configuration change reported here, the page's open info window is closed
            // through a JavaScript call run on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Map34935.this.webView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (this.themeId == -1) {
            this.themeId = ScreenConfig.getThemeId(this);
        }
        setToolbarTitle(R.string.Map34935_activity_title);
        this.webView = findViewById(R.id.webViewMap);
        if (this.webView != null) {
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // The bridge is added before loadUrl so the page's scripts can reach andromomap from
            // the first load.
            this.webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");
            // PageClient drives the location flow, since each finished page triggers
            // requestLocationAccess.
            this.webView.setWebViewClient(new PageClient(this));
            this.webView.loadUrl("file:///android_asset/Map34935/map.html");
        }
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_options_menu, menu);
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        // onPageStarted may run before the menu exists, when showRefreshProgress finds no item;
        // this shows the progress that was missed.
        if (this.pageLoading) {
            showRefreshProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (this.locationEnabled && location != null) {
            // First fix after a page load is stored for the bridge and updates are stopped, but no
            // marker refresh is sent to the page.
            if (this.firstFix) {
                this.lastLocation = location;
                stopLocationUpdates();
                this.firstFix = false;
            } else if (this.webView != null) {
                Runnable runnable;
                if (this.lastLocation == null) {
                    this.lastLocation = location;
                    runnable = new Runnable() {
                        @Override
                        public final void run() {
                            Map34935.this.webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                        }
                    };
                } else if (!location.hasAccuracy() || !this.lastLocation.hasAccuracy()) {
                    this.lastLocation = location;
                    runnable = new Runnable() {
                        @Override
                        public final void run() {
                            Map34935.this.webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                        }
                    };
                } else if (((int) (location.getAccuracy() - this.lastLocation.getAccuracy())) < 0) {
                    this.lastLocation = location;
                    runnable = new Runnable() {
                        @Override
                        public final void run() {
                            Map34935.this.webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                        }
                    };
                } else {
                    // The older, more accurate fix is kept and the marker refreshed with false.
                    runnable = new Runnable() {
                        @Override
                        public final void run() {
                            Map34935.this.webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                        }
                    };
                }
                // loadUrl must run on the UI thread; updates then stop after this single fix until
                // the page asks again.
                runOnUiThread(runnable);
                stopLocationUpdates();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // Reloading fires onPageStarted and onPageFinished again, which shows progress and
                // restarts the coarse first-fix cycle.
                this.webView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location stops while paused; onResume resumes only the WebView, so location waits for
        // the page or a reload to be requested again.
        invokeWebViewMethod("onPause");
        stopLocationUpdates();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 belongs to the location request; other codes go to the superclass.
        if (requestCode != 1) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Granted only when there are results and every one of them is granted
        int granted = 0;
        if (grantResults.length > 0) {
            int length = grantResults.length;
            int index = 0;
            // Example: results {GRANTED, GRANTED} reach index 2 and set granted to 1, while
            // {GRANTED, DENIED} breaks at index 1 and leave it 0.
            while (true) {
                if (index >= length) {
                    granted = 1;
                    break;
                }
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                index++;
            }
        }
        if (granted != 0) {
            startLocationUpdates();
        } else {
            // Denial tells the page to hide its location display.
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Map34935.this.webView.loadUrl("javascript:hideMyLocation()");
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.map_main);
    }

    // Bridge exposed to the map page's JavaScript as "andromomap".
    public class JavaScriptInterface {
        /**
         * The page cannot tell a returned 0.0 from a real coordinate, so isLocationAvailable
         * reports whether these values come from a stored fix.
         */
        @JavascriptInterface
        public double getLatitude() {
            if (Map34935.this.locationEnabled && Map34935.this.lastLocation != null) {
                return Map34935.this.lastLocation.getLatitude();
            }
            return 0.0;
        }

        @JavascriptInterface
        public double getLongitude() {
            if (Map34935.this.locationEnabled && Map34935.this.lastLocation != null) {
                return Map34935.this.lastLocation.getLongitude();
            }
            return 0.0;
        }

        @JavascriptInterface
        public boolean isLocationAvailable() {
            return Map34935.this.locationEnabled && Map34935.this.lastLocation != null;
        }

        /**
         * True only when some installed activity handles the navigation URI built from the
         * coordinates, for example q=1.5,2.25 for latitude 1.5 and longitude 2.25.
         */
        @JavascriptInterface
        public boolean isNavigationAppAvailable(double latitude, double longitude) {
            // MATCH_DEFAULT_ONLY matches how startActivity resolves the same intent.
            return Map34935.this.locationEnabled && Map34935.this.getPackageManager()
                    .queryIntentActivities(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("google.navigation:q=" + latitude + "," + longitude)), PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
        }

        /**
         * Callers must confirm a handler with isNavigationAppAvailable first, as startActivity
         * throws ActivityNotFoundException when none exists.
         */
        @JavascriptInterface
        public void navigateToLocation(double latitude, double longitude) {
            if (Map34935.this.locationEnabled) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q=" + latitude + "," + longitude));
                Map34935.this.startActivity(intent);
            }
        }

        @JavascriptInterface
        public void refreshCurrentLocation() {
            if (Map34935.this.locationEnabled) {
                // Clearing firstFix before requesting makes the next fix use fine accuracy and
                // update the marker instead of being stored silently.
                Map34935.this.firstFix = false;
                Map34935.requestLocationAccess(Map34935.this);
            }
        }

        @JavascriptInterface
        public void stopLocationRequest() {
            if (Map34935.this.locationEnabled) {
                Map34935.this.stopLocationUpdates();
            }
        }
    }

    /**
     * Holds the activity so page events can update its loading state and start its location flow.
     */
    static final class PageClient extends WebViewClient {
        final Map34935 activity;

        PageClient(Map34935 activity) {
            this.activity = activity;
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            // Each finished load, reloads included, restarts the coarse first-fix cycle and checks
            // permissions again.
            this.activity.firstFix = true;
            this.activity.pageLoading = false;
            Map34935.requestLocationAccess(this.activity);
            if (this.activity.refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(this.activity.refreshMenuItem);
            }
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            // Marks loading so onCreateOptionsMenu can show progress if the menu is built later.
            this.activity.pageLoading = true;
            this.activity.showRefreshProgress();
        }
    }

    /**
     * Handles both buttons of the explanation dialog built in requestLocationAccess.
     */
    static final class PermissionDialogClickListener implements DialogInterface.OnClickListener {
        final Map34935 activity;

        PermissionDialogClickListener(Map34935 activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
            // Declining hides the page's location, while accepting issues the system request with
            // code 1.
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            PermissionDialogClickListener.this.activity.webView.loadUrl("javascript:hideMyLocation()");
                        }
                    });
                    return;
                case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(this.activity, Map34935.locationPermissions, 1);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Dismissing the explanation dialog without a button, for example with back, is treated the
     * same as declining.
     */
    static final class PermissionDialogCancelListener implements DialogInterface.OnCancelListener {
        final Map34935 activity;

        PermissionDialogCancelListener(Map34935 activity) {
            this.activity = activity;
        }

        @Override
        public final void onCancel(DialogInterface dialogInterface) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    PermissionDialogCancelListener.this.activity.webView.loadUrl("javascript:hideMyLocation()");
                }
            });
        }
    }
}
