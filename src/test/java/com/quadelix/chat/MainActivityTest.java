/*
 * One Robolectric test launches MainActivity and checks three things: the application label, that
 * the first service it started is ChatWakeService, and that the static foreground flag follows
 * resume and pause.
 */
package com.quadelix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchStartsWakeServiceAndTracksForeground() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();

        assertEquals("ChaOS Chat", activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
        assertEquals(new ComponentName(activity, ChatWakeService.class),
            shadowOf(activity).getNextStartedService().getComponent());
        // setup() ends with onResume, which sets the flag; pause() runs onPause, which clears it.
        assertTrue(MainActivity.isForegroundActive());
        app.pause();
        assertFalse(MainActivity.isForegroundActive());
    }
}
