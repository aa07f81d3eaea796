/*
 * Runs a foreground service whose worker thread polls the native layer while MainActivity is not
 * in the foreground, and turns each sync summary into an alert. onCreate creates both channels,
 * posts the standby notification, then starts the worker. onDestroy clears the shared volatile
 * running flag and interrupts the worker.
 */
package com.quadelix.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.util.concurrent.atomic.AtomicInteger;

public final class ChatWakeService extends Service {

    private static final String INCOMING_CHANNEL_ID = "chaos_chat_incoming";
    private static final String STANDBY_CHANNEL_ID = "chaos_chat_standby";
    private static final int FOREGROUND_NOTIFICATION_ID = 1941;
    private static final int INCOMING_NOTIFICATION_BASE_ID = 2100;
    /**
     * Used only as a fallback id when a hashed alert id equals the foreground id; the first value
     * handed out is 2101.
     */
    private static final AtomicInteger ALERT_SEQ = new AtomicInteger(INCOMING_NOTIFICATION_BASE_ID);

    /**
     * Written on the main thread and read by the worker; volatile so the worker sees the stop set
     * in onDestroy.
     */
    private volatile boolean running = false;
    private Thread workerThread = null;

    @Override
    public void onCreate() {
        super.onCreate();
        ensureNotificationChannels();

        PendingIntent pendingIntent = buildOpenAppPendingIntent();
        Notification notification = new Notification.Builder(this, STANDBY_CHANNEL_ID)
            .setContentTitle("ChaOS Chat")
            .setContentText("Connessione protetta attiva · zero archivio su server")
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build();

        // On API 34 and later the three-argument form passes the data-sync service type; older
        // releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(FOREGROUND_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(FOREGROUND_NOTIFICATION_ID, notification);
        }

        running = true;
        workerThread = new Thread(this::runWakeLoop, "chaos-chat-wake");
        workerThread.setDaemon(true);
        workerThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed. The worker starts only in
        // onCreate, so repeated start calls add no threads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        if (workerThread != null) {
            // The interrupt wakes the worker from its sleep, so the loop returns now instead of
            // waiting out the 2400 ms pause.
            workerThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void runWakeLoop() {
        while (running) {
            try {
                // While the activity is in the foreground the loop only sleeps, so polling resumes
                // within about 2.4 seconds of the app leaving it.
                if (!MainActivity.isForegroundActive()) {
                    String syncSummary = ChaosChatNative.syncNow(750);
                    maybePostIncomingAlert(syncSummary);
                }
                Thread.sleep(2400L);
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                // Keep the loop running on any other error.
            }
        }
    }

    private void maybePostIncomingAlert(String syncSummary) {
        if (syncSummary == null || !syncSummary.startsWith("SYNC\t")) {
            return;
        }

        // Only the first line is read, as a tab-separated header of SYNC, pulled count, title and
        // body; any later lines are ignored.
        int newlineIndex = syncSummary.indexOf('\n');
        String header = (newlineIndex >= 0)
            ? syncSummary.substring(0, newlineIndex)
            : syncSummary;

        // The -1 limit keeps trailing empty fields. So SYNC<tab>2<tab><tab> still gives four
        // parts, and the empty title and body fall back to ChaOS Chat and 2 nuovi messaggi cifrati
        // ricevuti.
        String[] parts = header.split("\t", -1);
        if (parts.length < 4) {
            return;
        }

        int pulledCount;
        try {
            pulledCount = Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException e) {
            return;
        }
        if (pulledCount <= 0) {
            return;
        }

        String title = parts[2].trim();
        String body = parts[3].trim();
        if (title.isEmpty()) {
            title = "ChaOS Chat";
        }
        if (body.isEmpty()) {
            body = (pulledCount == 1)
                ? "Nuovo messaggio cifrato ricevuto"
                : pulledCount + " nuovi messaggi cifrati ricevuti";
        }

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }

        Notification notification = new Notification.Builder(this, INCOMING_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentIntent(buildOpenAppPendingIntent())
            .setAutoCancel(true)
            .build();

        // Ids come from the title's hash, so a later alert with the same title replaces the
        // earlier one instead of stacking.
        int notificationId = INCOMING_NOTIFICATION_BASE_ID + (Math.abs(title.hashCode()) % 4000);
        if (notificationId == FOREGROUND_NOTIFICATION_ID) {
            notificationId = ALERT_SEQ.incrementAndGet();
        }

        manager.notify(notificationId, notification);
    }

    private PendingIntent buildOpenAppPendingIntent() {
        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
            | PendingIntent.FLAG_IMMUTABLE;
        // The fixed request code 1942 with FLAG_UPDATE_CURRENT makes the standby notification and
        // every alert share one PendingIntent, which reopens the existing MainActivity.
        return PendingIntent.getActivity(this, 1942, launchIntent, flags);
    }

    private void ensureNotificationChannels() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }

        // Low importance keeps the ongoing standby notification quiet, while the incoming channel
        // below is high importance with vibration and a badge.
        NotificationChannel standbyChannel = new NotificationChannel(
            STANDBY_CHANNEL_ID,
            "ChaOS Chat Connessione Attiva",
            NotificationManager.IMPORTANCE_LOW
        );
        standbyChannel.setShowBadge(false);
        manager.createNotificationChannel(standbyChannel);

        NotificationChannel incomingChannel = new NotificationChannel(
            INCOMING_CHANNEL_ID,
            "ChaOS Chat Nuovi Messaggi",
            NotificationManager.IMPORTANCE_HIGH
        );
        incomingChannel.enableVibration(true);
        incomingChannel.setShowBadge(true);
        manager.createNotificationChannel(incomingChannel);
    }
}
