/*
 * Stand-in for the ad banner loader. Ads are a service that is not rebuilt here: this serves no ad
 * and leaves the screen's ad area empty.
 */
package us.belberen.ethiopiamaps;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdBannerLoader {

	private AdBannerLoader() {
	}

	static void loadBanner(Activity activity, LinearLayout adLayout) {
	}
}
