package us.belberen.ethiopiamaps;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

final class Map34935$3 implements DialogInterface.OnClickListener {
    final Map34935 activity;

    Map34935$3(Map34935 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE. Declining hides the
        // page's location, while accepting issues the system request with code 1.
        switch (which) {
            case -2:
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        Map34935$3.this.activity.webView.loadUrl("javascript:hideMyLocation()");
                    }
                });
                return;
            case -1:
                ActivityCompat.requestPermissions(this.activity, Map34935.locationPermissions, 1);
                return;
            default:
                return;
        }
    }
}
