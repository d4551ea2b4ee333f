/*
 * Static accessors over one private SharedPreferences file that holds the server URL, device
 * token, enabled flag, sent and failed counters, last event text, device name and preferred SIM
 * choice. Each getter supplies a default when its key is absent. Each setter writes with apply(),
 * so a later read in the same process sees the new value while the write to disk may happen
 * afterwards.
 */
package me.obbenia.smsgateway;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistência simples das prefs do dispositivo (token + serverUrl + estado).
 */
public final class Prefs {

    public static final String DEFAULT_SERVER = "https://sms-gateway.example";

    private Prefs() {}

    private static final String FILE = "obbenia_sms_prefs";
    private static final String KEY_SERVER = "server_url";
    private static final String KEY_TOKEN = "device_token";
    private static final String KEY_ENABLED = "service_enabled";
    private static final String KEY_SENT = "sent_count";
    private static final String KEY_FAILED = "failed_count";
    private static final String KEY_LAST_EVENT = "last_event";
    private static final String KEY_DEVICE_NAME = "device_name";
    private static final String KEY_SIM_SUB_ID = "preferred_sim_sub_id";
    private static final String KEY_SIM_SLOT = "preferred_sim_slot";
    private static final String KEY_SIM_LABEL = "preferred_sim_label";

    /**
     * Uses the application context so that the Context of any caller resolves to the same
     * preferences file.
     */
    private static SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String getServerUrl(Context ctx) {
        String v = sp(ctx).getString(KEY_SERVER, DEFAULT_SERVER);
        if (v == null || v.trim().isEmpty()) return DEFAULT_SERVER;
        v = v.trim();
        while (v.endsWith("/")) v = v.substring(0, v.length() - 1);
        return v;
    }

    public static void setServerUrl(Context ctx, String url) {
        if (url == null) url = DEFAULT_SERVER;
        url = url.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        // Emptiness is checked after the slashes are stripped, so input such as "/" or "  " stores
        // the default rather than an empty URL.
        if (url.isEmpty()) url = DEFAULT_SERVER;
        sp(ctx).edit().putString(KEY_SERVER, url).apply();
    }

    public static String getToken(Context ctx) {
        String v = sp(ctx).getString(KEY_TOKEN, "");
        // Always returns a trimmed, non-null string; an empty result means no token is configured.
        return v == null ? "" : v.trim();
    }

    public static void setToken(Context ctx, String token) {
        sp(ctx).edit().putString(KEY_TOKEN, token == null ? "" : token.trim()).apply();
    }

    public static boolean isEnabled(Context ctx) {
        return sp(ctx).getBoolean(KEY_ENABLED, false);
    }

    public static void setEnabled(Context ctx, boolean enabled) {
        sp(ctx).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    public static int getSentCount(Context ctx) {
        return sp(ctx).getInt(KEY_SENT, 0);
    }

    public static void incSentCount(Context ctx) {
        SharedPreferences sp = sp(ctx);
        // Reads the current value, or 0 if the key is absent, and writes that value plus one, so a
        // stored 4 becomes 5.
        sp.edit().putInt(KEY_SENT, sp.getInt(KEY_SENT, 0) + 1).apply();
    }

    public static int getFailedCount(Context ctx) {
        return sp(ctx).getInt(KEY_FAILED, 0);
    }

    public static void incFailedCount(Context ctx) {
        SharedPreferences sp = sp(ctx);
        // Uses the same read-then-write step as the sent counter, starting from 0.
        sp.edit().putInt(KEY_FAILED, sp.getInt(KEY_FAILED, 0) + 1).apply();
    }

    public static String getLastEvent(Context ctx) {
        // Returns the stored event text, or an initial ready message if no event has been saved.
        return sp(ctx).getString(KEY_LAST_EVENT, "Pronto a iniciar.");
    }

    public static void setLastEvent(Context ctx, String msg) {
        sp(ctx).edit().putString(KEY_LAST_EVENT, msg == null ? "" : msg).apply();
    }

    public static String getDeviceName(Context ctx) {
        return sp(ctx).getString(KEY_DEVICE_NAME, "");
    }

    public static void setDeviceName(Context ctx, String name) {
        sp(ctx).edit().putString(KEY_DEVICE_NAME, name == null ? "" : name).apply();
    }

    // ── Seleção de SIM ──────────────────────────────────────────
    public static int getPreferredSimSubId(Context ctx) {
        // -1 is returned while no SIM preference has been stored; the label getter then gives the
        // automatic default label.
        return sp(ctx).getInt(KEY_SIM_SUB_ID, -1);
    }
    public static int getPreferredSimSlot(Context ctx) {
        return sp(ctx).getInt(KEY_SIM_SLOT, -1);
    }
    public static String getPreferredSimLabel(Context ctx) {
        return sp(ctx).getString(KEY_SIM_LABEL, "Automático (SIM Padrão)");
    }
    public static void setPreferredSim(Context ctx, int subId, int slot, String label) {
        // The sub ID, slot and label go through one editor, so they are applied together; a null
        // label reverts to the automatic default label.
        sp(ctx).edit()
               .putInt(KEY_SIM_SUB_ID, subId)
               .putInt(KEY_SIM_SLOT, slot)
               .putString(KEY_SIM_LABEL, label == null ? "Automático (SIM Padrão)" : label)
               .apply();
    }
}
