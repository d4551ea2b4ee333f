package me.obbenia.smsgateway;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.SubscriptionManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** The gateway server's two endpoints on 127.0.0.1, for the tests, with helpers to wait on them. */
final class FakeServer implements AutoCloseable {
    final BlockingQueue<String> jobs = new LinkedBlockingQueue<>();
    final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    volatile String lastQuery = "";
    /** The status a poll is answered with; anything but 200 comes with an empty body. */
    volatile int pollStatus = 200;
    private final HttpServer http;

    FakeServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api/sms/device/poll", ex -> {
            lastQuery = ex.getRequestURI().getQuery();
            if (pollStatus != 200) {
                answer(ex, pollStatus, "{}");
                return;
            }
            String job = null;
            try { job = jobs.poll(300, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) {}
            answer(ex, 200, "{\"device_name\":\"Telefone 1\",\"jobs\":[" + (job == null ? "" : job) + "]}");
        });
        http.createContext("/api/sms/device/report", ex -> {
            reports.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(ex, 200, "{}");
        });
        http.start();
    }

    String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    String nextReport() throws InterruptedException {
        return reports.poll(10, TimeUnit.SECONDS);
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    @Override
    public void close() {
        http.stop(0);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * The phone's part: SMS support and one active SIM, subscription 1 in slot 0. Robolectric has
     * no telephony SMS service, so only an SmsManager of a known subscription can divide a text.
     */
    static void phoneWithSim(Context ctx) {
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        shadowOf((Application) ctx.getApplicationContext()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(ctx.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setDisplayName("Operadora")
                        .buildSubscriptionInfo());
    }

    /** The text of the service's notification, or "" while there is none. */
    static String notificationText(Context ctx) {
        Notification n = shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(701);
        return n == null ? "" : n.extras.getString(Notification.EXTRA_TEXT);
    }

    /** The radio's part: fires a sent or delivery PendingIntent with a result code. */
    static void radio(Context ctx, PendingIntent pi, int resultCode) {
        Intent i = shadowOf(pi).getSavedIntent();
        ctx.sendOrderedBroadcast(i, null, null, null, resultCode, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
