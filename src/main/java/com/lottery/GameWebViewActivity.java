/*
 * Adds fixed orientation and an optional leave confirmation to the web page screen.
 */
package com.lottery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

// A game in the web page screen: portrait or landscape, and optionally asks before leaving
public class GameWebViewActivity extends CommonWebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation is requested before super.onCreate builds the WebView. An isVertical of
        // 1 gives portrait, and any other value, including a missing extra, gives landscape.
        setRequestedOrientation(getIntent().getIntExtra("isVertical", 0) == 1
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Only a ShowDialog extra of exactly 1 asks first. The stay button has no listener, so it
        // just dismisses the dialog and the game stays open.
        if (getIntent().getIntExtra("ShowDialog", 0) != 1) {
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.leave_game)
                .setPositiveButton(R.string.leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.stay, null)
                .show();
    }
}
