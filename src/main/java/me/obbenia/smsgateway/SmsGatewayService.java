/*
 * Runs a foreground Android service that keeps a long-poll GET open to the configured server,
 * sends each job it returns as an SMS on a chosen SIM, and posts sent, delivered or failed results
 * back. onStartCommand starts one daemon thread running pollLoop, which calls handleSmsJob for
 * each job. handleSmsJob gives the message to SmsManager with PendingIntents whose broadcasts
 * return to the receiver registered in onCreate; that receiver tallies parts in pendingParts and
 * queues reports on a single-thread executor. Between attempts the poll thread waits on sleepLock,
 * and a new start command, an available network or onDestroy wakes it early. Static volatile
 * fields expose state and the last error to other components, and each state change refreshes the
 * notification and broadcasts ACTION_STATUS.
 */
package me.obbenia.smsgateway;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that long-polls the server for pending SMS jobs,
 * sends them through the phone's SIM and reports sent/delivered/failed
 * status back to the server.
 */
public class SmsGatewayService extends Service {
    public static final String CHANNEL_ID = "obbenia_sms_bg_min";
    private static final int NOTIF_ID = 701;
    private static final String APP_VERSION = "1.0.3";

    private static final String ACTION_SMS_SENT = "me.obbenia.smsgateway.SMS_SENT";
    private static final String ACTION_SMS_DELIVERED = "me.obbenia.smsgateway.SMS_DELIVERED";

    public static final String ACTION_STOP = "me.obbenia.smsgateway.STOP";
    public static final String ACTION_STATUS = "me.obbenia.smsgateway.STATUS";

    /**
     * Read by other components without binding. It is set true only when the poll thread is
     * launched, so later start commands wake the existing loop instead of starting a second one.
     */
    public static volatile boolean isRunning = false;
    /**
     * Holds STOPPED, CONNECTING, ONLINE or ERROR, as set in this class; setState uses it to choose
     * the notification text.
     */
    public static volatile String currentState = "STOPPED";
    public static volatile String lastError = "";

    /**
     * Used only as the target of a timed wait, so a notifyAll from any thread can cut a backoff or
     * inter-job pause short.
     */
    private final Object sleepLock = new Object();
    /**
     * Gives each result PendingIntent its own request code, starting at 101. Because the codes
     * differ, FLAG_UPDATE_CURRENT never merges intents belonging to different parts or records.
     */
    private final AtomicInteger reqSeq = new AtomicInteger(100);
    /**
     * Keyed by server record id. An entry is added before sending and removed when all parts
     * succeed, on the failure of a single-part message, or on a send exception. A concurrent map
     * is used because the poll thread writes it while the receiver reads it.
     */
    private final Map<String, PartTracker> pendingParts = new ConcurrentHashMap<>();
    /**
     * One worker thread, so reports leave the main thread and are posted one at a time in the
     * order they were queued.
     */
    private final ExecutorService reportExecutor = Executors.newSingleThreadExecutor();

    private volatile boolean stopRequested = false;
    /**
     * Published while a request is in flight so onDestroy can disconnect it and unblock the poll
     * thread.
     */
    private volatile HttpURLConnection activeConn = null;
    private Thread pollThread = null;
    private ConnectivityManager.NetworkCallback networkCallback = null;
    private BroadcastReceiver smsResultReceiver = null;

    /**
     * Counts successful sent callbacks for one message, with one callback arriving per part. The
     * failed flag latches on the first failed part, so any later callback that still holds the
     * tracker returns without reporting.
     */
    private static final class PartTracker {
        final int total;
        final String recipient;
        int okCount = 0;
        boolean failed = false;
        PartTracker(int total, String recipient) {
            this.total = total;
            this.recipient = recipient;
        }
    }

    /**
     * From API 26 a background start must use startForegroundService, and the service must then
     * call startForeground promptly; onStartCommand does so.
     */
    public static void start(Context ctx) {
        Intent it = new Intent(ctx.getApplicationContext(), SmsGatewayService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.getApplicationContext().startForegroundService(it);
        } else {
            ctx.getApplicationContext().startService(it);
        }
    }

    public static void stop(Context ctx) {
        // The enabled flag is cleared first so that onTaskRemoved and handleFgsTimeout do not
        // schedule a restart during this stop.
        Prefs.setEnabled(ctx, false);
        Intent it = new Intent(ctx.getApplicationContext(), SmsGatewayService.class);
        it.setAction(ACTION_STOP);
        ctx.getApplicationContext().stopService(it);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureChannel();
        registerSmsReceivers();
        registerNetworkCallback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action is checked before anything else, so it works even when no token is
        // stored.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // With no token there is nothing to poll with, so the service ends without becoming
        // foreground.
        if (Prefs.getToken(this).isEmpty()) {
            currentState = "STOPPED";
            stopSelf();
            return START_NOT_STICKY;
        }

        Prefs.setEnabled(this, true);
        // Called on every start command, not just the first, so each startForegroundService call
        // is matched by a startForeground call.
        startAsForeground("A ligar ao servidor...");

        if (!isRunning) {
            isRunning = true;
            stopRequested = false;
            lastError = "";
            setState("CONNECTING", "A ligar a " + Prefs.getServerUrl(this));

            pollThread = new Thread(this::pollLoop, "ObbeNiaSmsPoll");
            // Marked as a daemon so this thread alone does not keep the JVM alive.
            pollThread.setDaemon(true);
            pollThread.start();
        } else {
            // The loop is already running; waking it makes a thread sitting in backoff retry at
            // once.
            wakePollLoop();
        }

        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, which the check at the top allows for.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // App swiped from recents: schedule a restart while the gateway is enabled
        if (Prefs.isEnabled(this) && !Prefs.getToken(this).isEmpty()) {
            // 2500 ms after the task is removed, the alarm in scheduleRestart fires a broadcast to
            // RestartReceiver.
            scheduleRestart(2500);
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onTimeout(int startId) {
        // Both overloads route here, so whichever one the platform calls gives the same
        // schedule-then-stop behaviour.
        handleFgsTimeout();
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        handleFgsTimeout();
    }

    private void handleFgsTimeout() {
        // Foreground-service time limit reached: schedule a restart, then stop
        if (Prefs.isEnabled(this) && !Prefs.getToken(this).isEmpty()) {
            scheduleRestart(2000);
        }
        stopSelf();
    }

    /**
     * Best-effort: any failure while building or setting the alarm is swallowed. The PendingIntent
     * uses a fixed request code and FLAG_ONE_SHOT. ELAPSED_REALTIME_WAKEUP counts time since boot
     * and can wake the device.
     */
    private void scheduleRestart(long delayMs) {
        try {
            Intent intent = new Intent(getApplicationContext(), RestartReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(
                    getApplicationContext(),
                    709,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
            );
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (am != null) {
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + delayMs, pi);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onDestroy() {
        // The stop flag is set before waking and disconnecting. A poll thread that is woken, or
        // whose blocked getResponseCode now throws, then finds stopRequested true and leaves the
        // loop quietly.
        stopRequested = true;
        isRunning = false;
        currentState = "STOPPED";
        wakePollLoop();

        HttpURLConnection c = activeConn;
        if (c != null) {
            try { c.disconnect(); } catch (Exception ignored) {}
        }

        if (smsResultReceiver != null) {
            try { unregisterReceiver(smsResultReceiver); } catch (Exception ignored) {}
            smsResultReceiver = null;
        }

        if (networkCallback != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                if (cm != null) cm.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {}
            networkCallback = null;
        }

        // shutdownNow interrupts a report during its 1.5 s pause, which ends its retries; reports
        // still queued are discarded.
        reportExecutor.shutdownNow();
        notifyUi();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // -------------------- Notification (discreet background status) --------------------

    private void ensureChannel() {
        // Notification channels only exist from API 26; older versions use the builder without a
        // channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Minimum importance, no badge, sound or vibration, and secret lockscreen visibility keep
        // the required foreground notification as quiet as the platform allows.
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                "Serviço SMS em 2.º Plano",
                NotificationManager.IMPORTANCE_MIN
        );
        ch.setDescription("Mantém o gateway SMS ligado em segundo plano sem ícone na barra superior.");
        ch.setShowBadge(false);
        ch.setSound(null, null);
        ch.enableVibration(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        nm.createNotificationChannel(ch);
    }

    private Notification buildNotification(String text) {
        Intent open = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new one
        // when the notification is tapped.
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);

        b.setContentTitle("ObbeNia SMS")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notif)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pi);

        // On API 31+ this shows the notification straight away instead of letting the system defer
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return b.build();
    }

    private void startAsForeground(String text) {
        Notification n = buildNotification(text);
        // From API 34 startForeground must name a foreground-service type, and it must match a
        // type declared in the manifest; data sync is used here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIF_ID, n);
        }
    }

    /**
     * Posting again with the same NOTIF_ID replaces the text in place. Errors are swallowed so a
     * display failure cannot break polling or result handling.
     */
    private void updateNotification(String text) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_ID, buildNotification(text));
        } catch (Exception ignored) {}
    }

    // -------------------- State --------------------

    private void setState(String state, String event) {
        currentState = state;
        // An event line with a time prefix is stored only when an event text is given.
        if (event != null && !event.isEmpty()) {
            Prefs.setLastEvent(this, nowTime() + " • " + event);
        }

        // Only ONLINE, CONNECTING and ERROR change the notification; any other state keeps the
        // current text.
        if ("ONLINE".equals(state)) {
            updateNotification("Online • Pronto a enviar SMS (" + Prefs.getSentCount(this) + " enviadas)");
        } else if ("CONNECTING".equals(state)) {
            updateNotification("A ligar ao servidor...");
        } else if ("ERROR".equals(state)) {
            updateNotification("Erro: " + (lastError.isEmpty() ? "sem ligação" : lastError));
        }

        notifyUi();
    }

    private void notifyUi() {
        Intent i = new Intent(ACTION_STATUS);
        // Limiting the broadcast to this package keeps status updates inside the app.
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    // -------------------- Helpers --------------------

    private void wakePollLoop() {
        synchronized (sleepLock) {
            sleepLock.notifyAll();
        }
    }

    private void sleepInterruptible(long ms) {
        synchronized (sleepLock) {
            // The wait ends at the timeout or on notifyAll, whichever comes first. An interrupt is
            // ignored, and an early wake-up only means the loop retries sooner.
            try { sleepLock.wait(ms); } catch (InterruptedException ignored) {}
        }
    }

    private void registerNetworkCallback() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return;
            // onAvailable fires when a default network appears; waking the loop lets it reconnect
            // without finishing its current backoff.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    wakePollLoop();
                }
            };
            cm.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception ignored) {}
    }

    private void registerSmsReceivers() {
        smsResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (intent == null) return;
                String action = intent.getAction();
                String recordId = intent.getStringExtra("msg_id");
                // Every PendingIntent built by createResultPi carries msg_id, so a broadcast
                // without it is dropped.
                if (recordId == null || recordId.isEmpty()) return;

                if (ACTION_SMS_SENT.equals(action)) {
                    // getResultCode returns the result the telephony stack attached when it fired
                    // this PendingIntent.
                    int result = getResultCode();
                    PartTracker tracker = pendingParts.get(recordId);

                    if (result == Activity.RESULT_OK) {
                        // A record with no tracker in the map counts as one sent SMS straight
                        // away.
                        if (tracker == null) {
                            Prefs.incSentCount(SmsGatewayService.this);
                            setState("ONLINE", "SMS enviada (" + recordId + ")");
                            reportAsync(recordId, "sent", "");
                        } else {
                            synchronized (tracker) {
                                if (tracker.failed) return;
                                tracker.okCount++;
                                // Example: for a 3-part message the third OK callback makes
                                // okCount 3 ≥ 3, so the tracker is removed, one SMS is counted and
                                // "sent" is reported once.
                                if (tracker.okCount >= tracker.total) {
                                    pendingParts.remove(recordId);
                                    Prefs.incSentCount(SmsGatewayService.this);
                                    setState("ONLINE", "SMS enviada para " + tracker.recipient);
                                    reportAsync(recordId, "sent", "");
                                }
                            }
                        }
                    } else {
                        // On the first failed part the record is marked failed, counted as failed
                        // and reported with a readable reason. A multipart record keeps its
                        // tracker, so later parts' callbacks find it latched and report nothing.
                        String reason = smsErrorReason(result);
                        if (tracker != null) {
                            synchronized (tracker) {
                                if (tracker.failed) return;
                                tracker.failed = true;
                            }
                            if (tracker.total <= 1) pendingParts.remove(recordId);
                        }
                        Prefs.incFailedCount(SmsGatewayService.this);
                        setState("ONLINE", "Falha SMS (" + reason + ")");
                        reportAsync(recordId, "failed", reason);
                    }
                } else if (ACTION_SMS_DELIVERED.equals(action)) {
                    // Only a successful delivery is reported. For multipart messages only the last
                    // part carries a delivery intent, so each message gives at most one delivered
                    // report.
                    if (getResultCode() == Activity.RESULT_OK) {
                        reportAsync(recordId, "delivered", "");
                    }
                }
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(ACTION_SMS_SENT);
        f.addAction(ACTION_SMS_DELIVERED);
        // From API 33 a runtime receiver must state whether it is exported. NOT_EXPORTED accepts
        // only this app's broadcasts, which matches the package set in createResultPi.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(smsResultReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(smsResultReceiver, f);
        }
    }

    // -------------------- Net worker --------------------

    private void pollLoop() {
        // Retry delay doubles after each failure, capped at 15000 ms: 2000, 4000, 8000, 15000,
        // 15000…; a successful poll resets it.
        long backoff = 2000;
        while (!stopRequested) {
            // Settings are read again on every pass, so a changed server URL or token applies from
            // the next request.
            String server = Prefs.getServerUrl(this);
            String token = Prefs.getToken(this);
            if (token.isEmpty()) {
                lastError = "Token em falta";
                setState("ERROR", "Token do dispositivo em falta.");
                stopSelf();
                return;
            }

            try {
                // Battery level, charging flag, SIM count and device details go with every poll as
                // query parameters.
                int[] bat = readBattery();
                int sims = readSimCount();
                String deviceLabel = Build.MANUFACTURER + " " + Build.MODEL;

                // Only the free-text values are URL-encoded; the integers are appended as they
                // are.
                String q = "/api/sms/device/poll"
                        + "?timeout=25"
                        + "&battery=" + bat[0]
                        + "&charging=" + bat[1]
                        + "&sims=" + sims
                        + "&ver=" + URLEncoder.encode(APP_VERSION, "UTF-8")
                        + "&android=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8")
                        + "&model=" + URLEncoder.encode(deviceLabel, "UTF-8");

                URL url = new URL(server + q);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Stored before the blocking call so onDestroy can disconnect this exact
                // connection.
                activeConn = conn;
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(10000);
                // The read timeout must stay longer than the hold time requested through the
                // timeout query value; otherwise an empty long poll would surface as an error.
                conn.setReadTimeout(35000);
                conn.setUseCaches(false);
                conn.setRequestProperty("X-Device-Token", token);
                conn.setRequestProperty("Accept", "application/json");

                int code = conn.getResponseCode();
                // A rejected token clears the enabled flag, so neither task removal nor timeout
                // schedules a restart, and the service stops for good.
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                    conn.disconnect();
                    activeConn = null;
                    lastError = "Token inválido ou revogado (HTTP " + code + ")";
                    Prefs.setEnabled(this, false);
                    setState("ERROR", lastError);
                    stopSelf();
                    return;
                }
                // Any other non-200 status shows ERROR, waits the current backoff and doubles it
                // before retrying.
                if (code != HttpURLConnection.HTTP_OK) {
                    conn.disconnect();
                    activeConn = null;
                    lastError = "Servidor respondeu HTTP " + code;
                    setState("ERROR", lastError);
                    sleepInterruptible(backoff);
                    backoff = Math.min(backoff * 2, 15000);
                    continue;
                }

                String body = readStream(conn.getInputStream());
                conn.disconnect();
                activeConn = null;
                lastError = "";
                // A successful response resets the backoff to its starting 2000 ms.
                backoff = 2000;

                JSONObject json = new JSONObject(body);
                String serverDeviceName = json.optString("device_name", "");
                if (!serverDeviceName.isEmpty()) {
                    Prefs.setDeviceName(this, serverDeviceName);
                }
                // The state switches to ONLINE only on the change, so empty polls do not rewrite
                // the event log and notification each time.
                if (!"ONLINE".equals(currentState)) {
                    setState("ONLINE", "Ligado a " + server);
                }

                JSONArray jobs = json.optJSONArray("jobs");
                if (jobs != null && jobs.length() > 0) {
                    // Jobs are sent one after another until a stop is requested. A job missing id,
                    // to or message throws, which drops the rest of the batch and goes into
                    // backoff. An absent sim_slot becomes -1, meaning no slot.
                    for (int i = 0; i < jobs.length() && !stopRequested; i++) {
                        JSONObject job = jobs.getJSONObject(i);
                        handleSmsJob(
                                job.getString("id"),
                                job.getString("to"),
                                job.getString("message"),
                                job.optInt("sim_slot", -1)
                        );
                        if (i + 1 < jobs.length()) {
                            // A 350 ms pause separates consecutive sends; none follows the last
                            // job.
                            sleepInterruptible(350);
                        }
                    }
                }
            } catch (Exception e) {
                activeConn = null;
                // An exception caused by the disconnect in onDestroy ends the loop without
                // recording an error.
                if (stopRequested) break;
                String msg = e.getMessage();
                // Exceptions with no message are shown as a loss of internet connection.
                if (msg == null || msg.isEmpty()) {
                    msg = "Sem ligação à internet";
                }
                lastError = msg;
                setState("ERROR", "A reconectar (" + lastError + ")");
                sleepInterruptible(backoff);
                backoff = Math.min(backoff * 2, 15000);
            }
        }
    }

    // -------------------- SMS send --------------------

    private void handleSmsJob(String recordId, String recipient, String message, int simSlot) {
        // Without SEND_SMS the job is counted and reported as failed before SmsManager is touched.
        if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            Prefs.incFailedCount(this);
            setState("ONLINE", "Falta permissão SEND_SMS");
            reportAsync(recordId, "failed", "Permissão SEND_SMS não concedida na app Android.");
            return;
        }

        PowerManager.WakeLock wakeLock = null;
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ObbeNiaSMS:SendLock");
                // The 10 s timeout releases the lock even if the finally block never runs;
                // normally it is released as soon as the send call returns.
                wakeLock.acquire(10_000L);
            }

            SmsManager smsManager = resolveSmsManager(simSlot);

            ArrayList<String> parts = smsManager.divideMessage(message);
            int total = parts.size();

            // The tracker is registered before sending so a fast sent callback always finds it.
            pendingParts.put(recordId, new PartTracker(total, recipient));

            // A message that fits one part, or divides to none, goes through sendTextMessage with
            // the original text. Longer messages go through the multipart call.
            if (total <= 1) {
                PendingIntent sentPi = createResultPi(ACTION_SMS_SENT, recordId);
                PendingIntent delPi = createResultPi(ACTION_SMS_DELIVERED, recordId);
                smsManager.sendTextMessage(recipient, null, message, sentPi, delPi);
            } else {
                ArrayList<PendingIntent> sentPis = new ArrayList<>(total);
                ArrayList<PendingIntent> delPis = new ArrayList<>(total);
                for (int i = 0; i < total; i++) {
                    sentPis.add(createResultPi(ACTION_SMS_SENT, recordId));
                    // Every part gets its own sent intent, but only the last part gets a delivery
                    // intent; the other slots hold null.
                    delPis.add(i == total - 1 ? createResultPi(ACTION_SMS_DELIVERED, recordId) : null);
                }
                smsManager.sendMultipartTextMessage(recipient, null, parts, sentPis, delPis);
            }

            // This only shows progress; "sent" is reported later, when the sent broadcast arrives.
            setState("ONLINE", "A enviar SMS para " + recipient + "...");
        } catch (Exception e) {
            // A synchronous send exception drops the tracker and is counted and reported at once,
            // using the message or else the exception class name as the reason.
            pendingParts.remove(recordId);
            Prefs.incFailedCount(this);
            String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            setState("ONLINE", "Erro ao enviar: " + reason);
            reportAsync(recordId, "failed", reason);
        } finally {
            if (wakeLock != null && wakeLock.isHeld()) {
                try { wakeLock.release(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Order of choice: the preferred subscription id if positive; then the preferred slot, or the
     * job's slot if none is set, provided READ_PHONE_STATE is granted; then the system default.
     * Example: prefSub 0, prefSlot -1, jobSlot 1 uses the subscription active in slot 1.
     */
    private SmsManager resolveSmsManager(int jobSlot) {
        // User-chosen SIM (Settings) takes priority over job slot
        int prefSub = Prefs.getPreferredSimSubId(this);
        int prefSlot = Prefs.getPreferredSimSlot(this);

        if (prefSub > 0) {
            SmsManager mgr = getSmsManagerForSubId(prefSub);
            if (mgr != null) return mgr;
        }

        int targetSlot = prefSlot >= 0 ? prefSlot : jobSlot;
        if (targetSlot >= 0 && checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                SubscriptionManager sm = (SubscriptionManager) getSystemService(TELEPHONY_SUBSCRIPTION_SERVICE);
                if (sm != null) {
                    SubscriptionInfo info = sm.getActiveSubscriptionInfoForSimSlotIndex(targetSlot);
                    if (info != null) {
                        SmsManager mgr = getSmsManagerForSubId(info.getSubscriptionId());
                        if (mgr != null) return mgr;
                    }
                }
            } catch (Exception ignored) {}
        }

        // From API 31 the SmsManager comes from getSystemService; earlier versions use getDefault.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SmsManager sys = getSystemService(SmsManager.class);
            if (sys != null) return sys;
        }
        return SmsManager.getDefault();
    }

    /**
     * Returns null on any failure so resolveSmsManager falls through to its next choice.
     */
    private SmsManager getSmsManagerForSubId(int subId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                SmsManager sys = getSystemService(SmsManager.class);
                if (sys != null) return sys.createForSubscriptionId(subId);
            }
            return SmsManager.getSmsManagerForSubscriptionId(subId);
        } catch (Exception e) {
            return null;
        }
    }

    private PendingIntent createResultPi(String action, String recordId) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra("msg_id", recordId);
        // FLAG_IMMUTABLE works here because the action and msg_id are set now and nothing needs to
        // add extras later.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(this, reqSeq.incrementAndGet(), intent, flags);
    }

    /**
     * Turns a sent-result code into a readable reason; codes without their own case get the
     * generic-failure text with the number attached.
     */
    private static String smsErrorReason(int resultCode) {
        switch (resultCode) {
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                return "Falha da operadora / sem saldo (código " + resultCode + ")";
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                return "Modo avião / rádio desligado";
            case SmsManager.RESULT_ERROR_NULL_PDU:
                return "Erro de codificação PDU";
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                return "Sem rede móvel (NO_SERVICE)";
            case SmsManager.RESULT_ERROR_LIMIT_EXCEEDED:
                return "Limite de SMS do Android atingido";
            case SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED:
                return "Número curto bloqueado";
            default:
                return "Falha da operadora / sem saldo (código " + resultCode + ")";
        }
    }

    private void reportAsync(String recordId, String status, String error) {
        // Server and token are read on the calling thread when the report is queued; with no token
        // the report is dropped.
        String server = Prefs.getServerUrl(this);
        String token = Prefs.getToken(this);
        if (token.isEmpty()) return;

        reportExecutor.execute(() -> {
            // Up to two attempts. Any 2xx status ends the task; any other status or exception
            // leads to a 1.5 s pause and the next attempt, and an interrupt during the pause ends
            // it.
            for (int attempt = 0; attempt < 2; attempt++) {
                HttpURLConnection conn = null;
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("id", recordId);
                    payload.put("status", status);
                    payload.put("error", error == null ? "" : error);

                    byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);

                    conn = (HttpURLConnection) new URL(server + "/api/sms/device/report").openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setRequestProperty("X-Device-Token", token);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(bytes);
                    }

                    int code = conn.getResponseCode();
                    if (code >= 200 && code < 300) {
                        return;
                    }
                } catch (Exception ignored) {
                    // retried after a short pause
                } finally {
                    // Each attempt disconnects its own connection, whatever the outcome.
                    if (conn != null) conn.disconnect();
                }
                try { Thread.sleep(1500); } catch (InterruptedException ignored) { return; }
            }
        });
    }

    private int[] readBattery() {
        int level = -1;
        int charging = 0;
        try {
            Intent b = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (b != null) {
                int lvl = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                if (lvl >= 0 && scale > 0) {
                    // Scales the raw level to a percentage, for example 45 on a scale of 50 gives
                    // 90; the level stays -1 if it cannot be read.
                    level = lvl * 100 / scale;
                }
                int status = b.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery counts as charging, as well as an actively charging one.
                charging = (status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL) ? 1 : 0;
            }
        } catch (Exception ignored) {}
        return new int[]{level, charging};
    }

    private int readSimCount() {
        // Without READ_PHONE_STATE, or if no active subscription is reported, the count falls back
        // to 1.
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Without READ_PHONE_STATE, report a single SIM
            return 1;
        }
        try {
            SubscriptionManager sm = (SubscriptionManager) getSystemService(TELEPHONY_SUBSCRIPTION_SERVICE);
            if (sm != null) {
                int active = sm.getActiveSubscriptionInfoCount();
                if (active > 0) return active;
            }
        } catch (Exception ignored) {}
        return 1;
    }

    private static String readStream(InputStream is) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }

    private static String nowTime() {
        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe, between the poll thread and the main thread, since both reach setState.
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
    }
}
