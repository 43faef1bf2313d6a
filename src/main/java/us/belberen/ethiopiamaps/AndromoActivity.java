/*
 * Gives every screen one onCreate order: the subclass sets its content, then the support action
 * bar, if the theme has one, gets the Up state from isParentReachable, the view is logged, and
 * onDelayedAdLoad is posted to the decor view so it runs on a later main-looper turn, after
 * onCreate returns. Up in the options menu always finishes the screen. setToolbarTitle is a
 * null-safe title setter for subclasses.
 */
package us.belberen.ethiopiamaps;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of every screen: it sets the screen's content, puts its title in the action bar, shows Up
 * when the parent is reachable, reports each screen view and starts the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether the theme that a screen runs with is of a given style.
	 */
	static class ParentChecker {
		/**
		 * Matches case-insensitively as a substring of the theme's resource entry name, so a theme
		 * entry named "AppTheme.NoActionBar" matches the style "noactionbar". Locale.ROOT keeps
		 * the lower-casing from depending on the device language.
		 */
		boolean isParentReachable(Activity activity, String style) {
			String themeName = activity.getResources().getResourceEntryName(ScreenConfig.getThemeId(activity));
			return themeName.toLowerCase(Locale.ROOT).contains(style.toLowerCase(Locale.ROOT));
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the action bar is read, because AppCompat builds the window decor and any
		// action bar when content is first set.
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		// A theme without an action bar gives null here, and the Up state is then skipped.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}

		// Analytics is a service that is not rebuilt here: the screen view goes to the log.
		Log.i("Analytics", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());

		// Posting delays the ad load until the queued lifecycle work has run, instead of doing it
		// inside onCreate.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	/**
	 * Empty hook that subclasses override; the base loads nothing.
	 */
	public void onDelayedAdLoad() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up closes this screen rather than starting the parent, so the user returns to
			// whatever lies below it in the back stack.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void setToolbarTitle(int titleId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		}
	}
}
