/*
 * Launcher activity. onCreate starts ChatWakeService as a foreground service and, on API 33 and
 * later, asks for POST_NOTIFICATIONS so its alerts can show. onResume and onPause keep a shared
 * volatile flag that the service's worker reads: it polls only while the app is not in front.
 */
package com.quadelix.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public final class MainActivity extends Activity {

    private static volatile boolean foregroundActive = false;

    public static boolean isForegroundActive() {
        return foregroundActive;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startForegroundService(new Intent(this, ChatWakeService.class));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        foregroundActive = true;
    }

    @Override
    protected void onPause() {
        foregroundActive = false;
        super.onPause();
    }
}
