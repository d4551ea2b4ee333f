/*
 * The app's screen: edits the server URL, the device token and the SIM choice, starts and stops
 * SmsGatewayService, and shows its state and counters. The status text is refreshed on resume and
 * whenever the service broadcasts ACTION_STATUS.
 */
package me.obbenia.smsgateway;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * Label of spinner position 0, the automatic choice. loadSims pairs it with sub id and slot
     * -1, and Start saves this text as the SIM label when that entry is picked.
     */
    private static final String AUTO_SIM = "Automático (SIM Padrão)";

    private EditText serverUrl;
    private EditText token;
    private Spinner sim;
    private TextView status;

    // Parallel lists: the spinner shows simLabels, and position i maps to simSubIds[i], simSlots[i].
    private final List<String> simLabels = new ArrayList<>();
    private final List<Integer> simSubIds = new ArrayList<>();
    private final List<Integer> simSlots = new ArrayList<>();

    /**
     * Registered only between onResume and onPause, so broadcasts sent while the screen is paused
     * are missed; the refresh in onResume catches up on them.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        serverUrl = findViewById(R.id.server_url);
        token = findViewById(R.id.token);
        sim = findViewById(R.id.sim);
        status = findViewById(R.id.status);

        // The saved values are loaded before loadSims, which then selects the saved SIM by its sub
        // id.
        serverUrl.setText(Prefs.getServerUrl(this));
        token.setText(Prefs.getToken(this));
        loadSims();

        // All three settings go to Prefs before SmsGatewayService.start is called, so they are
        // stored by the time the start is requested.
        findViewById(R.id.start).setOnClickListener(v -> {
            Prefs.setServerUrl(this, serverUrl.getText().toString());
            Prefs.setToken(this, token.getText().toString());
            // getSelectedItemPosition gives -1 when nothing is selected. Clamping to 0 falls back
            // to the automatic entry, which loadSims always puts first, so the get calls stay in
            // range.
            int pos = Math.max(0, sim.getSelectedItemPosition());
            Prefs.setPreferredSim(this, simSubIds.get(pos), simSlots.get(pos), simLabels.get(pos));
            SmsGatewayService.start(this);
            refresh();
        });
        findViewById(R.id.stop).setOnClickListener(v -> {
            SmsGatewayService.stop(this);
            refresh();
        });

        // Lists the runtime permissions the app uses, drops those already granted and asks once
        // for the rest. No dialog appears when all are granted. POST_NOTIFICATIONS is only a
        // runtime permission from TIRAMISU on.
        List<String> missing = new ArrayList<>();
        missing.add(Manifest.permission.SEND_SMS);
        missing.add(Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        missing.removeIf(p -> checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED);
        if (!missing.isEmpty()) requestPermissions(missing.toArray(new String[0]), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Runs after any answer, without checking requestCode or results, because READ_PHONE_STATE
        // may now be granted and the real SIMs can be listed.
        loadSims();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(SmsGatewayService.ACTION_STATUS);
        // The flag overload exists from TIRAMISU. RECEIVER_NOT_EXPORTED keeps the receiver from
        // being reached by other apps' broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, filter);
        }
        // Shows any changes made while the receiver was unregistered.
        refresh();
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay in matching lifecycle
        // methods.
        unregisterReceiver(statusReceiver);
        super.onPause();
    }

    /** Fills the SIM spinner with the automatic choice and, when allowed, each active SIM. */
    private void loadSims() {
        // The three lists are cleared and filled together so one index keeps pointing at the same
        // SIM in each. This also runs again after the permission answer.
        simLabels.clear();
        simSubIds.clear();
        simSlots.clear();
        simLabels.add(AUTO_SIM);
        simSubIds.add(-1);
        simSlots.add(-1);
        // Without READ_PHONE_STATE the spinner holds only the automatic entry.
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            SubscriptionManager sm = getSystemService(SubscriptionManager.class);
            // A missing service or a null list, which getActiveSubscriptionInfoList can return
            // when no SIM is active, also leaves only the automatic entry.
            List<SubscriptionInfo> subs = sm == null ? null : sm.getActiveSubscriptionInfoList();
            if (subs != null) {
                for (SubscriptionInfo s : subs) {
                    // Slots are zero-based but shown one-based: slot 0 named "Operadora" becomes
                    // "SIM 1 - Operadora".
                    simLabels.add("SIM " + (s.getSimSlotIndex() + 1) + " - " + s.getDisplayName());
                    simSubIds.add(s.getSubscriptionId());
                    simSlots.add(s.getSimSlotIndex());
                }
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, simLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sim.setAdapter(adapter);
        // Finds the saved sub id among the listed SIMs. If that SIM is gone, indexOf gives -1 and
        // the selection falls back to the automatic entry. A saved -1 matches position 0 directly.
        int chosen = simSubIds.indexOf(Prefs.getPreferredSimSubId(this));
        sim.setSelection(Math.max(0, chosen));
    }

    private void refresh() {
        String error = SmsGatewayService.lastError;
        // State and error come from static fields of SmsGatewayService, the rest from Prefs. The
        // error line appears only when lastError is non-empty.
        status.setText("Estado: " + SmsGatewayService.currentState
                + (error.isEmpty() ? "" : "\nErro: " + error)
                + "\nDispositivo: " + Prefs.getDeviceName(this)
                + "\nSIM: " + Prefs.getPreferredSimLabel(this)
                + "\nEnviadas: " + Prefs.getSentCount(this)
                + "  Falhadas: " + Prefs.getFailedCount(this)
                + "\nÚltimo evento: " + Prefs.getLastEvent(this));
    }
}
