/*
 * Tests share the location setup made in setUp, and each loops over SCREENS, reopening a screen
 * per pass. The controller, activity and webView fields always point to the last screen opened, so
 * every helper must run after open. Page events are faked by calling the screen's WebViewClient
 * and JavaScript interface directly. Listener checks compare against the activity itself, which is
 * how the screens register for updates.
 */
package us.belberen.ethiopiamaps;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * One test for each thing the map screens do. Each runs on all four screens, started as the app
 * starts them and driven only through what Android or the page would call.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

	/**
	 * The order must match the manifest's launcher order, because the first test compares the
	 * lists.
	 */
	private static final List<Class<? extends AndromoActivity>> SCREENS =
			Arrays.asList(Map34933.class, Map34934.class, Map34935.class, Map34936.class);
	/**
	 * Order matters: requested permissions are compared with assertArrayEquals.
	 */
	private static final String[] LOCATION = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
	private static final String COARSE = LocationManager.NETWORK_PROVIDER;
	private static final String FINE = LocationManager.FUSED_PROVIDER;
	private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
	private static final int DENIED = PackageManager.PERMISSION_DENIED;

	private Application application;
	private ShadowLocationManager locations;
	private ActivityController<? extends AndromoActivity> controller;
	private AndromoActivity activity;
	private WebView webView;

	@Before
	public void setUp() {
		application = RuntimeEnvironment.getApplication();
		locations = shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE));
		// Without gps, the network provider serves coarse accuracy only, the fused one fine too.
		Criteria fine = new Criteria();
		fine.setAccuracy(Criteria.ACCURACY_FINE);
		fine.setPowerRequirement(Criteria.POWER_HIGH);
		locations.setLocationEnabled(true);
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(COARSE, true);
		locations.setProviderProperties(FINE, new ShadowLocationManager.ProviderProperties(fine));
		locations.setProviderEnabled(FINE, true);
	}

	private void open(Class<? extends AndromoActivity> screen) {
		open(screen, null);
	}

	private void open(Class<? extends AndromoActivity> screen, Intent intent) {
		// setup runs the lifecycle through resume; a null intent lets Robolectric build a default
		// one.
		controller = Robolectric.buildActivity(screen, intent).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.webViewMap);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowWebView web() {
		return shadowOf(webView);
	}

	private void pageFinished() {
		// Robolectric's WebView loads no page, so the finish event is delivered by hand with the
		// last URL.
		web().getWebViewClient().onPageFinished(webView, web().getLastLoadedUrl());
		idle();
	}

	/** Calls the bridge as the page's script would. */
	private Object page(String method, double... args) {
		ClassParameter<?>[] parameters = new ClassParameter<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			parameters[i] = ClassParameter.from(double.class, args[i]);
		}
		Object result = ReflectionHelpers.callInstanceMethod(web().getJavascriptInterface("andromomap"), method, parameters);
		idle();
		return result;
	}

	/**
	 * Longitude is always 38.7. A null accuracy leaves the fix without one, which the refresh test
	 * relies on.
	 */
	private void fix(String provider, double latitude, Float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(38.7);
		if (accuracy != null) {
			location.setAccuracy(accuracy);
		}
		// The simulated fix also becomes the provider's last known location, which later requests
		// start from.
		locations.simulateLocation(location);
		idle();
	}

	private boolean listening(String provider) {
		// True only while this activity is registered on that provider.
		return locations.getLocationUpdateListeners(provider).contains(activity);
	}

	private MenuItem refreshItem() {
		return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
	}

	@Test
	public void eachLauncherEntryOpensItsMapPage() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(application.getPackageName());
		List<String> entries = new ArrayList<>();
		for (ResolveInfo entry : application.getPackageManager().queryIntentActivities(launcher, 0)) {
			entries.add(entry.activityInfo.name);
			open(Class.forName(entry.activityInfo.name).asSubclass(AndromoActivity.class),
					new Intent(launcher).setClassName(application, entry.activityInfo.name));
			String screen = activity.getClass().getSimpleName();
			assertEquals("file:///android_asset/" + screen + "/map.html", web().getLastLoadedUrl());
			activity.getAssets().open(screen + "/map.html").close();
			assertEquals(activity.getClass().getName() + "$JavaScriptInterface",
					web().getJavascriptInterface("andromomap").getClass().getName());
			assertEquals("Refresh", refreshItem().getTitle().toString());
		}
		List<String> names = new ArrayList<>();
		for (Class<?> screen : SCREENS) {
			names.add(screen.getName());
		}
		assertEquals(names, entries);
	}

	@Test
	public void firstFixAfterPageLoadIsAskedCoarseAndOnlyStored() {
		shadowOf(application).grantPermissions(LOCATION);
		for (Class<? extends AndromoActivity> screen : SCREENS) {
			open(screen);
			assertFalse(screen.getName(), (Boolean) page("isLocationAvailable"));
			pageFinished();
			assertTrue(screen.getName(), listening(COARSE));

			fix(COARSE, 9.03 + SCREENS.indexOf(screen), 500f);
			assertTrue(screen.getName(), (Boolean) page("isLocationAvailable"));
			assertEquals(9.03 + SCREENS.indexOf(screen), (Double) page("getLatitude"), 1e-9);
			assertEquals(38.7, (Double) page("getLongitude"), 1e-9);
			assertFalse(screen.getName(), web().getLastLoadedUrl().startsWith("javascript:"));
			assertFalse(screen.getName(), listening(COARSE));
		}
	}

	@Test
	public void refreshFromThePageSendsEachFineFixToTheMarker() {
		shadowOf(application).grantPermissions(LOCATION);
		for (Class<? extends AndromoActivity> screen : SCREENS) {
			// Clearing the last known fix left by the previous screen makes the first fix at 20 m
			// always win.
			locations.setLastKnownLocation(FINE, null);
			open(screen);
			page("refreshCurrentLocation");
			assertTrue(screen.getName(), listening(FINE));
			fix(FINE, 1, 20f);
			assertEquals("javascript:refreshCurrentLocationMarker(true)", web().getLastLoadedUrl());
			assertFalse(screen.getName(), listening(FINE));

			// A whole metre better replaces the stored fix.
			page("refreshCurrentLocation");
			// The gain is 20 − 18.9 = 1.1 m, at least one whole metre, so latitude 2 replaces the
			// stored fix.
			fix(FINE, 2, 18.9f);
			assertEquals("javascript:refreshCurrentLocationMarker(true)", web().getLastLoadedUrl());
			assertEquals(2, (Double) page("getLatitude"), 1e-9);

			// Less than a whole metre better keeps it.
			page("refreshCurrentLocation");
			// The gain is 18.9 − 18.0 = 0.9 m, so latitude 2 stays stored.
			fix(FINE, 3, 18.0f);
			assertEquals("javascript:refreshCurrentLocationMarker(false)", web().getLastLoadedUrl());
			assertEquals(2, (Double) page("getLatitude"), 1e-9);

			// Worse keeps it too (each request starts from the provider's last fix, 3).
			page("refreshCurrentLocation");
			// The request starts from latitude 3 at 18.0 m; 30 m is worse, so 3 stays.
			fix(FINE, 4, 30f);
			assertEquals("javascript:refreshCurrentLocationMarker(false)", web().getLastLoadedUrl());
			assertEquals(3, (Double) page("getLatitude"), 1e-9);

			// A fix without accuracy replaces it.
			page("refreshCurrentLocation");
			fix(FINE, 5, null);
			assertEquals("javascript:refreshCurrentLocationMarker(true)", web().getLastLoadedUrl());
			assertEquals(5, (Double) page("getLatitude"), 1e-9);
		}
	}

	@Test
	public void missingPermissionsAreRequestedOrExplained() {
		for (Class<? extends AndromoActivity> screen : SCREENS) {
			// Permissions are denied again at the start of each pass, because the previous pass
			// ends by granting them.
			shadowOf(application).denyPermissions(LOCATION);
			shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, false);
			open(screen);
			page("refreshCurrentLocation");
			// Request code 1 is the one the results below are delivered with.
			assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
			assertArrayEquals(LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

			// With a rationale wanted, a dialog explains: OK requests, Cancel and dismissing hide.
			shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
			open(screen);
			pageFinished();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(activity.getString(R.string.location_permission_request),
					((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertArrayEquals(LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

			page("refreshCurrentLocation");
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			idle();
			assertEquals("javascript:hideMyLocation()", web().getLastLoadedUrl());

			pageFinished();
			ShadowDialog.getLatestDialog().cancel();
			idle();
			assertEquals("javascript:hideMyLocation()", web().getLastLoadedUrl());

			// The system's answer: a full grant starts updates, a denial or no answer hides.
			shadowOf(application).grantPermissions(LOCATION);
			activity.onRequestPermissionsResult(1, LOCATION, new int[] {GRANTED, GRANTED});
			assertTrue(screen.getName(), listening(COARSE));
			for (int[] answer : new int[][] {{GRANTED, DENIED}, {}}) {
				// Loading about:blank resets the last URL, so each assertion sees a fresh
				// hideMyLocation call. The empty array stands for a request that was interrupted
				// before the user answered.
				webView.loadUrl("about:blank");
				activity.onRequestPermissionsResult(1, LOCATION, answer);
				idle();
				assertEquals("javascript:hideMyLocation()", web().getLastLoadedUrl());
			}
		}
	}

	@Test
	public void navigationNeedsAnAppThatHandlesIt() {
		// The component is removed at the start of each pass, because the previous pass registered
		// it.
		ComponentName app = new ComponentName("nav.app", "nav.app.Navigate");
		for (Class<? extends AndromoActivity> screen : SCREENS) {
			shadowOf(application.getPackageManager()).removeActivity(app);
			open(screen);
			assertFalse(screen.getName(), (Boolean) page("isNavigationAppAvailable", 9.03, 38.74));

			IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
			// startActivity resolves implicit intents only against filters that include
			// CATEGORY_DEFAULT.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataScheme("google.navigation");
			shadowOf(application.getPackageManager()).addActivityIfNotPresent(app);
			shadowOf(application.getPackageManager()).addIntentFilterForActivity(app, filter);
			assertTrue(screen.getName(), (Boolean) page("isNavigationAppAvailable", 9.03, 38.74));

			page("navigateToLocation", 9.03, 38.74);
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			// The data is built as latitude,longitude from the two bridge arguments.
			assertEquals("google.navigation:q=9.03,38.74", started.getDataString());
		}
	}

	@Test
	public void stopRequestAndPauseStopUpdates() {
		shadowOf(application).grantPermissions(LOCATION);
		for (Class<? extends AndromoActivity> screen : SCREENS) {
			open(screen);
			page("refreshCurrentLocation");
			assertTrue(screen.getName(), listening(FINE));
			page("stopLocationRequest");
			assertFalse(screen.getName(), listening(FINE));

			page("refreshCurrentLocation");
			// Pausing the screen must both remove the fine listener and pause the WebView.
			controller.pause();
			assertFalse(screen.getName(), listening(FINE));
			assertTrue(screen.getName(), web().wasOnPauseCalled());
		}
	}

	@Test
	public void refreshItemShowsProgressWhileThePageLoads() {
		for (Class<? extends AndromoActivity> screen : SCREENS) {
			open(screen);
			// A page start expands the refresh item's action view, which shows progress.
			web().getWebViewClient().onPageStarted(webView, web().getLastLoadedUrl(), null);
			assertTrue(screen.getName(), refreshItem().isActionViewExpanded());

			// A menu built while the page loads shows progress at once.
			activity.invalidateOptionsMenu();
			idle();
			assertTrue(screen.getName(), refreshItem().isActionViewExpanded());

			pageFinished();
			assertFalse(screen.getName(), refreshItem().isActionViewExpanded());

			assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
			// The refresh item reloads the page exactly once.
			assertEquals(1, web().getReloadInvocations());
		}
	}

	@Test
	public void rotationClosesTheInfoWindow() {
		for (Class<? extends AndromoActivity> screen : SCREENS) {
			open(screen);
			Configuration rotated = new Configuration(activity.getResources().getConfiguration());
			// Flips the orientation so the configuration really changes.
			rotated.orientation = rotated.orientation == Configuration.ORIENTATION_PORTRAIT
					? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
			AndromoActivity before = activity;
			controller.configurationChange(rotated);
			idle();
			// The same instance shows the activity handled the change itself instead of being
			// recreated.
			assertEquals(before, controller.get());
			assertEquals("javascript:closeActiveInfoWindow()", web().getLastLoadedUrl());
		}
	}

	@Test
	public void baseShowsTitleAndUpThatLeavesTheScreen() {
		// Indexes line up with the order of SCREENS.
		int[] titles = {R.string.Map34933_activity_title, R.string.Map34934_activity_title,
				R.string.Map34935_activity_title, R.string.Map34936_activity_title};
		for (int i = 0; i < SCREENS.size(); i++) {
			open(SCREENS.get(i));
			ActionBar actionBar = activity.getSupportActionBar();
			assertEquals(activity.getString(titles[i]), actionBar.getTitle().toString());
			// A non-zero result means the DISPLAY_HOME_AS_UP bit is set.
			assertNotEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
			assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
			assertTrue(activity.isFinishing());
		}
	}
}
