package us.belberen.ethiopiamaps;

import android.content.DialogInterface;

final class Map34935$4 implements DialogInterface.OnCancelListener {
    final Map34935 activity;

    Map34935$4(Map34935 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // Dismissing the dialog without pressing a button is treated like declining, so the page
        // hides its location.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                Map34935$4.this.activity.webView.loadUrl("javascript:hideMyLocation()");
            }
        });
    }
}
