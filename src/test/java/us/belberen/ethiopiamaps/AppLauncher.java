/*
 * Runs one Robolectric test from a plain main method and turns its result into the exit code. The
 * test resolves the package's launcher activities, drives each through setup, drains the main
 * looper, then prints the action bar title, last loaded URL, registered JavaScript interface names
 * and options menu titles.
 */
package us.belberen.ethiopiamaps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README's start command: opens every launcher entry of the manifest in Robolectric, the
 * Android host here, as Android would, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	public static void main(String[] args) {
		// JUnitCore honours @RunWith, so the test runs inside the Robolectric runtime.
		Result result = JUnitCore.runClasses(AppLauncher.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// Robolectric leaves a non-daemon thread running.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		for (ResolveInfo entry : context.getPackageManager().queryIntentActivities(launcher, 0)) {
			Intent intent = new Intent(launcher).setClassName(context, entry.activityInfo.name);
			// asSubclass throws ClassCastException if a launcher entry is not an Activity.
			Class<? extends Activity> screen = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
			// setup drives create, start, post-create, resume and visible; the cast assumes every
			// entry is an AppCompatActivity.
			AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(screen, intent).setup().get();
			// Draining the looper runs posted work, such as onDelayedAdLoad, before anything is
			// printed.
			shadowOf(Looper.getMainLooper()).idle();

			ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webViewMap));
			// Reads the shadow's private map by reflection; its keys are the names the page script
			// uses.
			Map<String, Object> bridges = ReflectionHelpers.getField(webView, "javascriptInterfaces");
			Menu menu = shadowOf(activity).getOptionsMenu();
			List<CharSequence> items = new ArrayList<>();
			// The null check makes a screen without an options menu print an empty list.
			for (int i = 0; menu != null && i < menu.size(); i++) {
				items.add(menu.getItem(i).getTitle());
			}
			System.out.println(entry.activityInfo.name);
			System.out.println("  title:  " + activity.getSupportActionBar().getTitle());
			System.out.println("  page:   " + webView.getLastLoadedUrl());
			System.out.println("  bridge: " + bridges.keySet());
			System.out.println("  menu:   " + items);
		}
	}
}
