/*
 * Robolectric tests drive ChatWakeService through an inbox file named by the CHAOS_CHAT_INBOX
 * environment variable and check the notifications it posts. Each test writes tab-separated sender
 * and text lines to that file and creates the service. Tests that expect an alert also pause the
 * launched MainActivity, so the shared foreground flag turns false, then poll the shadow
 * NotificationManager for a notification on the incoming channel. The tests expect the inbox to be
 * emptied once an alert is shown, and left untouched while the activity is in front or after the
 * service is destroyed.
 */
package com.quadelix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class ChatWakeServiceTest {

    /**
     * The environment variable must be set before the class is built, because this field is filled
     * at construction.
     */
    private final Path inbox = Paths.get(System.getenv("CHAOS_CHAT_INBOX"));
    private NotificationManager manager;
    private ActivityController<MainActivity> app;
    private ServiceController<ChatWakeService> service;

    @Before
    public void setUp() throws Exception {
        // Removing the file stops lines left by an earlier test from being read as new messages.
        Files.deleteIfExists(inbox);
        manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // setup() runs the activity through onResume, so the foreground flag is true at the start
        // of each test and the worker should not poll until pause() is called.
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        // Each test assigns service before it returns, so this stops the worker between tests.
        service.destroy();
    }

    @Test
    public void createMakesChannelsAndGoesForeground() {
        service = Robolectric.buildService(ChatWakeService.class).create();

        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("chaos_chat_standby").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("chaos_chat_incoming").getImportance());
        ShadowService shadow = shadowOf(service.get());
        assertEquals(1941, shadow.getLastForegroundNotificationId());
        Notification standby = shadow.getLastForegroundNotification();
        assertEquals("chaos_chat_standby", standby.getChannelId());
        assertEquals("Connessione protetta attiva · zero archivio su server",
            standby.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void messagesFromSeveralSendersGiveOneCountedAlert() throws Exception {
        // For two lines, the test expects the last sender as the title and a counted body of 2
        // messages instead of either text.
        Notification alert = alertInBackground("anna\tciao\nbruno\tci sei?\n");

        assertEquals("bruno", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("2 nuovi messaggi cifrati ricevuti", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // An empty file shows that the lines were consumed after the alert was posted.
        assertEquals("", read());
    }

    @Test
    public void singleMessageShowsSenderAndText() throws Exception {
        Notification alert = alertInBackground("anna\tciao\n");

        assertEquals("anna", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("ciao", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void emptySenderIsTitledWithAppName() throws Exception {
        Notification alert = alertInBackground("\tciao\n");

        assertEquals("ChaOS Chat", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void noPollWhileInFrontOrAfterDestroy() throws Exception {
        Files.write(inbox, "anna\tciao\n".getBytes(StandardCharsets.UTF_8));
        service = Robolectric.buildService(ChatWakeService.class).create();
        // The activity is still resumed, so one second gives a worker that ignored the flag time
        // to poll and change the file.
        Thread.sleep(1000);

        assertEquals("anna\tciao\n", read());
        assertNull(incomingAlert());

        service.destroy();
        // Pausing after destroy makes the flag false, so any worker still running would be free to
        // poll, which is what this check looks for.
        app.pause();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("chaos-chat-wake")) {
                // Any thread named chaos-chat-wake must end within three seconds of the destroy.
                thread.join(3000);
                assertFalse(thread.isAlive());
            }
        }
        assertEquals("anna\tciao\n", read());
    }

    private Notification alertInBackground(String lines) throws Exception {
        Files.write(inbox, lines.getBytes(StandardCharsets.UTF_8));
        service = Robolectric.buildService(ChatWakeService.class).create();
        app.pause();
        // This polls up to 200 times at 50 ms, about 10 seconds, and returns null if no alert
        // appears, so callers then fail when they read its extras.
        for (int i = 0; i < 200 && incomingAlert() == null; i++) {
            Thread.sleep(50);
        }
        return incomingAlert();
    }

    private Notification incomingAlert() {
        // The standby notification is on another channel and is skipped, so the first
        // incoming-channel notification is returned.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (notification.getChannelId().equals("chaos_chat_incoming")) {
                return notification;
            }
        }
        return null;
    }

    private String read() throws Exception {
        return new String(Files.readAllBytes(inbox), StandardCharsets.UTF_8);
    }
}
