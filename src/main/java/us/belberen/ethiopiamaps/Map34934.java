/*
 * Shows a map page bundled in the app's assets inside a WebView, and gives that page the device
 * location through a JavaScript bridge. onCreate turns on JavaScript, registers the bridge and
 * loads the page. When a load finishes, the activity checks the location permissions: it then
 * either starts updates, shows a rationale dialog, or requests the permissions under code 1. The
 * first fix after a load is taken at coarse accuracy and stored without telling the page; later
 * fixes start when the page calls refreshCurrentLocation, use fine accuracy and push a marker
 * refresh into the page. The fields firstLocation, pageLoading and currentLocation link the
 * WebView callbacks, the location listener and the bridge, and updates stop on pause.
 */
package us.belberen.ethiopiamaps;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * The activity is its own LocationListener, so the manager calls onLocationChanged here and
 * removeUpdates(this) detaches it.
 */
public class Map34934 extends AndromoActivity implements LocationListener
{
    /**
     * Both permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches; location starts only when every returned entry is
     * granted.
     */
    static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * One checker instance is shared by all instances of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 marks the theme as not read yet.
     */
    int themeId = -1;

    private int selectedIndex = -1;
    WebView mapView = null;
    private Location currentLocation = null;
    private LocationManager locationManager = null;
    /**
     * Gates every location feature: while false, updates neither start nor stop, the bridge
     * getters return 0, isNavigationAppAvailable returns false and navigation does nothing.
     */
    boolean locationEnabled = true;
    /**
     * Set true after each page load: the next update request then uses coarse accuracy and the
     * next fix is stored quietly. It turns false after that fix or when the page asks for a
     * refresh.
     */
    boolean firstLocation = true;
    /**
     * Set when a page load starts and cleared when it ends, so a menu created mid-load can still
     * show the indicator.
     */
    boolean pageLoading = false;
    /**
     * Null until the options menu is created; showRefreshing and onPageFinished skip it until
     * then.
     */
    MenuItem refreshMenuItem;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it on
     * mapView. A missing method or a failed call is ignored, and nothing happens before mapView
     * exists. onPause and onResume use this to pass their lifecycle events on to the WebView.
     */
    private void invokeWebViewMethod(String methodName)
    {
        if (mapView != null)
        {
            try
            {
                final Method method = WebView.class.getMethod(methodName);
                if (method != null) method.invoke(mapView);
            }
            catch (NoSuchMethodException e)
            {
                //Deliberately leaving blank
            }
            catch (IllegalAccessException e)
            {
                //Deliberately leaving blank
            }
            catch (InvocationTargetException e)
            {
                //Deliberately leaving blank
            }
        }
    }

    /**
     * Detaches this listener; before the first startLocationUpdates call locationManager is still
     * null, so this does nothing then.
     */
    private void stopLocationUpdates()
    {
        if (locationEnabled)
        {
            if (locationManager != null)
            {
                locationManager.removeUpdates(Map34934.this);
            }
        }
    }

    /**
     * Picks the best enabled provider for the current accuracy: coarse for the first fix after a
     * page load and fine otherwise. It registers this listener with a minimum time and distance of
     * 0, so every fix is delivered. If no enabled provider fits, getBestProvider returns null and
     * nothing is registered. Each caller either checks the permissions first or has just been
     * granted them.
     */
    @SuppressLint("MissingPermission")
    final void startLocationUpdates()
    {
        if (locationEnabled)
        {
            locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null)
            {
                final Criteria locationCriteria = new Criteria();
                if (firstLocation)
                {
                    locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
                }
                else
                {
                    locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
                }
                // The true argument limits the choice to providers that are enabled.
                final String bestLocationProvider = locationManager.getBestProvider(locationCriteria, true);
                if (bestLocationProvider != null)
                {
                    // Registering before reading the cached fix means a known position fills
                    // currentLocation at once while a fresh fix is awaited.
                    locationManager.requestLocationUpdates(bestLocationProvider, 0, 0, Map34934.this);
                    // A provider with no cached location leaves any earlier fix in place.
                    final Location lastKnownLocation = locationManager.getLastKnownLocation(bestLocationProvider);
                    if (lastKnownLocation != null)
                    {
                        currentLocation = lastKnownLocation;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view while the page loads; onPageFinished collapses it
     * again.
     */
    protected final void showRefreshing()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Analytics names this screen by its title string and the fixed type Map.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Map34934_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Map";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with this activity and a fixed key string.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // When a configuration change reaches this activity, any info window open in the page is
        // closed; the script call is posted to the UI thread.
        if (mapView != null)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public final void run()
                {
                    mapView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        // The theme id is read only once per activity instance.
        if (themeId == -1)
        {
            themeId = ScreenConfig.getThemeId(this);
        }
        setToolbarTitle(R.string.Map34934_activity_title);
        // The layout from setContentView supplies the WebView. Without it no page, bridge or
        // location handling is set up, though the banner still loads.
        mapView = findViewById(R.id.webViewMap);
        if (mapView != null)
        {
            // JavaScript must be on for the page to run and for the javascript: URLs used
            // elsewhere to reach its functions.
            mapView.getSettings().setJavaScriptEnabled(true);
            mapView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // Exposes the bridge to page scripts under the name andromomap; bridge methods run on
            // a WebView thread rather than the UI thread.
            mapView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");
            mapView.setWebViewClient(new WebViewClient()
            {
                @Override
                public final void onPageFinished(WebView wv, String url)
                {
                    // Each finished load resets firstLocation, so the next fix is again coarse and
                    // stored without a marker refresh.
                    firstLocation = true;
                    pageLoading = false;
                    if (locationEnabled)
                    {
                        // Both permissions must be granted. If either is missing, a rationale
                        // dialog appears when the system says one is due; otherwise the request
                        // goes out directly.
                        if ((ContextCompat.checkSelfPermission(Map34934.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Map34934.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                        {
                            //We have permission to access coarse and fine location
                            startLocationUpdates();
                        }
                        else
                        {
                            if ((ActivityCompat.shouldShowRequestPermissionRationale(Map34934.this, Manifest.permission.ACCESS_FINE_LOCATION)) || (ActivityCompat.shouldShowRequestPermissionRationale(Map34934.this, Manifest.permission.ACCESS_COARSE_LOCATION)))
                            {
                                final String locationPermissionRequestMessage = getString(R.string.location_permission_request);
                                // OK requests the permissions and Cancel tells the page to hide
                                // its own-location display; any other button value is ignored.
                                final DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(final DialogInterface dialog, final int which)
                                    {
                                        switch (which)
                                        {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Map34934.this, locationPermissions, 1);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public final void run()
                                                    {
                                                        mapView.loadUrl("javascript:hideMyLocation()");
                                                    }
                                                });
                                                break;
                                        }
                                    }
                                };
                                // Dismissing the dialog without a button, for example with back,
                                // hides the location display just as Cancel does.
                                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(final DialogInterface dialog)
                                    {
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public final void run()
                                            {
                                                mapView.loadUrl("javascript:hideMyLocation()");
                                            }
                                        });
                                    }
                                };
                                new AlertDialog.Builder(Map34934.this).setMessage(locationPermissionRequestMessage).setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener).setOnCancelListener(cancelListener).create().show();
                            }
                            else
                            {
                                ActivityCompat.requestPermissions(Map34934.this, locationPermissions, 1);
                            }
                        }
                    }
                    // Ends the indicator started in onPageStarted, whichever permission path was
                    // taken.
                    if (refreshMenuItem != null)
                    {
                        MenuItemCompat.collapseActionView(refreshMenuItem);
                    }
                }

                @Override
                public final void onPageStarted(WebView wv, String url, Bitmap favicon)
                {
                    // This can run before the menu exists; pageLoading lets onCreateOptionsMenu
                    // show the indicator later.
                    pageLoading = true;
                    showRefreshing();
                }
            });
            // Loads the bundled page; all later location hand-off begins from its onPageFinished.
            mapView.loadUrl("file:///android_asset/Map34934/map.html");
        }
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.map_options_menu, menu);
        // The item is taken from the freshly inflated menu; if a load is already under way, the
        // indicator is shown at once.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading)
        {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same container when the base class signals a delayed
        // ad load.
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * The first fix after a page load is stored and updates stop without notifying the page, which
     * reads it through the bridge. A later fix decides whether the marker refresh is called with
     * true or false, and then updates stop, so each refresh request yields one fix. A null fix is
     * ignored, and later fixes are dropped while mapView is null.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        if (location != null)
        {
            if (locationEnabled)
            {
                if (firstLocation)
                {
                    currentLocation = location;
                    stopLocationUpdates();
                    firstLocation = false;
                }
                else
                {
                    if (mapView != null)
                    {
                        Runnable runnable;
                        if (currentLocation == null)
                        {
                            //No location yet, take this one
                            currentLocation = location;
                            runnable = new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                }
                            };
                        }
                        else if ((location.hasAccuracy()) && (currentLocation.hasAccuracy()))
                        {
                            //Compare accuracies
                            if (((int)(location.getAccuracy() - currentLocation.getAccuracy()) < 0))
                            {
                                //A more accurate reading has come in
                                currentLocation = location;
                                runnable = new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                    }
                                };
                            }
                            else
                            {
                                // Reached when the new fix is not at least a whole metre more
                                // accurate, because the difference is truncated toward zero. For
                                // example, 9.5 against 10.2 gives (int)(-0.7) = 0, so the old fix
                                // is kept and the page gets false. 8.9 against 10.2 gives -1, so
                                // the new fix replaces the old one.
                                runnable = new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        mapView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                                    }
                                };
                            }
                        }
                        else
                        {
                            // If either fix lacks an accuracy value, the new one is taken without
                            // comparison.
                            currentLocation = location;
                            runnable = new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                }
                            };
                        }
                        // Every branch assigns runnable, so exactly one script call is posted;
                        // updates then stop until the page asks again.
                        runOnUiThread(runnable);
                        stopLocationUpdates();
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                // Reloading restarts the load cycle: onPageStarted shows the indicator, and
                // onPageFinished resets firstLocation and runs the permission and location steps
                // again.
                mapView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Pausing the WebView and stopping updates keep the page and the provider idle while the
     * activity is not in front. onResume resumes only the WebView, so location restarts through a
     * page load, a refresh request or a permission grant.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        invokeWebViewMethod("onPause");
        stopLocationUpdates();
    }

    /**
     * Provider state changes need no handling here; onStatusChanged likewise does nothing.
     */
    @Override
    public void onProviderDisabled(final String provider)
    {
    }

    @Override
    public void onProviderEnabled(final String provider)
    {
    }

    /**
     * Request code 1 is the one both location prompts use. An empty result array, which an
     * interrupted request returns, counts as denied. One denied entry out of the two is enough to
     * hide the location display.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                //Permissions request for location
                boolean permissionGranted = false;
                if (grantResults.length > 0)
                {
                    permissionGranted = true;
                    for (int permission : grantResults)
                    {
                        if (permission != PackageManager.PERMISSION_GRANTED)
                        {
                            permissionGranted = false;
                            break;
                        }
                    }
                }
                if (permissionGranted)
                {
                    //Permission was granted
                    startLocationUpdates();
                }
                else
                {
                    //Permission was denied
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            // Posted to the UI thread because WebView calls must run there.
                            mapView.loadUrl("javascript:hideMyLocation()");
                        }
                    });
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        invokeWebViewMethod("onResume");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras)
    {
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout that holds the webViewMap and contentAdLayout views onCreate looks
        // up.
        setContentView(R.layout.map_main);
    }

    public class JavaScriptInterface
    {
        /**
         * Returns 0 when location is disabled or no fix exists, so a real 0 cannot be told apart
         * from no fix; the page can check isLocationAvailable first.
         */
        @JavascriptInterface
        public double getLatitude()
        {
            if (locationEnabled)
            {
                if (currentLocation != null)
                {
                    return currentLocation.getLatitude();
                }
            }
            return 0;
        }

        /**
         * Uses the same 0 fallback as getLatitude.
         */
        @JavascriptInterface
        public double getLongitude()
        {
            if (locationEnabled)
            {
                if (currentLocation != null)
                {
                    return currentLocation.getLongitude();
                }
            }
            return 0;
        }

        @JavascriptInterface
        public boolean isLocationAvailable()
        {
            return ((locationEnabled) && (currentLocation != null));
        }

        /**
         * The coordinates are joined into a navigation URI; for example, 9.03 and 38.74 give
         * google.navigation:q=9.03,38.74. The result is true when at least one installed activity
         * handles that URI as a default action.
         */
        @JavascriptInterface
        public boolean isNavigationAppAvailable(double latitude, double longitude)
        {
            if (locationEnabled)
            {
                final Intent navigator = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
                return (getPackageManager().queryIntentActivities(navigator, PackageManager.MATCH_DEFAULT_ONLY).size() > 0);
            }
            return false;
        }

        /**
         * Builds the same intent as isNavigationAppAvailable and starts it; the page can call that
         * method first with the same coordinates.
         */
        @JavascriptInterface
        public void navigateToLocation(double latitude, double longitude)
        {
            if (locationEnabled)
            {
                final Intent navigator = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
                startActivity(navigator);
            }
        }

        /**
         * Forces fine accuracy and routes the resulting fix through the comparison in
         * onLocationChanged that refreshes the marker. It then runs the same permission flow as
         * onPageFinished.
         */
        @JavascriptInterface
        public void refreshCurrentLocation()
        {
            if (locationEnabled)
            {
                // Cleared before starting, so startLocationUpdates picks fine accuracy and the fix
                // is not treated as the quiet first one.
                firstLocation = false;
                if (locationEnabled)
                {
                    if ((ContextCompat.checkSelfPermission(Map34934.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Map34934.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                    {
                        //We have permission to access coarse and fine location
                        startLocationUpdates();
                    }
                    else
                    {
                        if ((ActivityCompat.shouldShowRequestPermissionRationale(Map34934.this, Manifest.permission.ACCESS_FINE_LOCATION)) || (ActivityCompat.shouldShowRequestPermissionRationale(Map34934.this, Manifest.permission.ACCESS_COARSE_LOCATION)))
                        {
                            final String locationPermissionRequestMessage = getString(R.string.location_permission_request);
                            // Handled as in the page-load dialog: OK asks for the permissions,
                            // while Cancel or dismissal hides the location display.
                            final DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener()
                            {
                                @Override
                                public final void onClick(final DialogInterface dialog, final int which)
                                {
                                    switch (which)
                                    {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Map34934.this, locationPermissions, 1);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public final void run()
                                                {
                                                    mapView.loadUrl("javascript:hideMyLocation()");
                                                }
                                            });
                                            break;
                                    }
                                }
                            };
                            final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public final void onCancel(final DialogInterface dialog)
                                {
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            mapView.loadUrl("javascript:hideMyLocation()");
                                        }
                                    });
                                }
                            };
                            new AlertDialog.Builder(Map34934.this).setMessage(locationPermissionRequestMessage).setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener).setOnCancelListener(cancelListener).create().show();
                        }
                        else
                        {
                            ActivityCompat.requestPermissions(Map34934.this, locationPermissions, 1);
                        }
                    }
                }
            }
        }

        /**
         * Lets the page detach the listener itself; a later refreshCurrentLocation starts updates
         * again.
         */
        @JavascriptInterface
        public void stopLocationRequest()
        {
            if (locationEnabled)
            {
                stopLocationUpdates();
            }
        }
    }
}
