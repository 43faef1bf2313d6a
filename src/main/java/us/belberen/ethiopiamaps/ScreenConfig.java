/*
 * Reads from PackageManager the theme of the calling activity's manifest entry; ParentChecker uses
 * it.
 */
package us.belberen.ethiopiamaps;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Settings that each screen reads from the manifest.
 */
final class ScreenConfig {

	private ScreenConfig() {
	}

	/**
	 * The theme resource that the screen runs with: its own from the manifest, else the app's.
	 */
	static int getThemeId(Context context) {
		try {
			return context.getPackageManager()
					.getActivityInfo(new ComponentName(context, context.getClass()), 0)
					.getThemeResource();
		} catch (PackageManager.NameNotFoundException e) {
			// Reached when the context's class has no manifest entry, for example when it is not
			// an activity.
			throw new IllegalStateException(e);
		}
	}
}
