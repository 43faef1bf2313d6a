package us.belberen.ethiopiamaps;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class Map34935$2 extends WebViewClient {
    final Map34935 activity;

    Map34935$2(Map34935 activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        // Each load, including a refresh reload, restarts with a coarse first fix and asks for
        // location again.
        this.activity.firstFix = true;
        this.activity.pageLoading = false;
        Map34935.requestLocationAccess(this.activity);
        Map34935 map = this.activity;
        if (map.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(map.refreshMenuItem);
        }
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        // Recorded so that a menu created later still shows progress.
        this.activity.pageLoading = true;
        this.activity.showRefreshProgress();
    }
}
