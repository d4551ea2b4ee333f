/*
 * Drives the real screen and service against a live server named by system properties. It plays
 * the radio by confirming every text handed to subscription 1's SmsManager, and prints each change
 * of the status text. The loop ends after gateway.seconds (default 20) or once the service stops
 * itself. Then the final notification and screen are printed.
 */
package me.obbenia.smsgateway;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Runs the app as a user would, under Robolectric, against a running server (see the README):
 * `mvn -B test -Dtest=RunOnHost -Dgateway.url=http://127.0.0.1:8085 -Dgateway.token=TOKEN`.
 * Only the host's part is done here: the phone with one SIM, the start of the service that the
 * screen asks for, and the radio's sent and delivered result for each SMS handed to SmsManager.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class RunOnHost {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeServer.phoneWithSim(app);
        // With READ_PHONE_STATE already granted by phoneWithSim, every permission onCreate checks
        // is granted, so it asks for none.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.POST_NOTIFICATIONS);

        MainActivity screen = Robolectric.setupActivity(MainActivity.class);
        ((EditText) screen.findViewById(R.id.server_url)).setText(System.getProperty("gateway.url"));
        ((EditText) screen.findViewById(R.id.token)).setText(System.getProperty("gateway.token"));
        ((Spinner) screen.findViewById(R.id.sim)).setSelection(1);
        screen.findViewById(R.id.start).performClick();
        // The click only records a start request. Building the service from that recorded Intent
        // and calling create and startCommand runs it inside the test.
        ServiceController<SmsGatewayService> service = Robolectric
                .buildService(SmsGatewayService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);

        TextView status = screen.findViewById(R.id.status);
        // Watches subscription 1, the SIM picked above. Texts sent through another subscription
        // would not be seen here.
        ShadowSmsManager radio = shadowOf(app.getSystemService(SmsManager.class).createForSubscriptionId(1));
        String shown = "";
        long end = System.currentTimeMillis() + Long.getLong("gateway.seconds", 20) * 1000;
        // Stopping itself ends the loop early, for example after the server rejects the token.
        while (System.currentTimeMillis() < end && !shadowOf(service.get()).isStoppedBySelf()) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowSmsManager.TextSmsParams sms = radio.getLastSentTextMessageParams();
            if (sms != null) {
                // Clearing the recorded text means a later pass reacts only to a new one.
                radio.clearLastSentTextMessageParams();
                System.out.println("radio: SMS to " + sms.getDestinationAddress() + " sent and delivered");
                // Each sent intent is answered before its delivery intent, in the order a radio
                // reports them.
                FakeServer.radio(app, sms.getSentIntent(), Activity.RESULT_OK);
                FakeServer.radio(app, sms.getDeliveryIntent(), Activity.RESULT_OK);
            }
            ShadowSmsManager.TextMultipartParams parts = radio.getLastSentMultipartTextMessageParams();
            if (parts != null) {
                radio.clearLastSentMultipartTextMessageParams();
                System.out.println("radio: SMS in " + parts.getParts().size() + " parts to "
                        + parts.getDestinationAddress() + " sent and delivered");
                for (PendingIntent pi : parts.getSentIntents()) FakeServer.radio(app, pi, Activity.RESULT_OK);
                // Delivery intents may hold null entries, which are skipped; the multipart test
                // shows the first part has none.
                for (PendingIntent pi : parts.getDeliveryIntents()) {
                    if (pi != null) FakeServer.radio(app, pi, Activity.RESULT_OK);
                }
            }
            String now = status.getText().toString();
            // Prints only when the text changed; the assignment inside the expression records what
            // was printed.
            if (!now.equals(shown)) System.out.println("--- screen ---\n" + (shown = now));
            Thread.sleep(50);
        }
        Thread.sleep(1000); // lets the last reports leave
        System.out.println("--- notification ---\n" + FakeServer.notificationText(app));
        // Idling after destroy lets whatever the teardown posts reach the screen before it is
        // printed.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("--- screen ---\n" + status.getText());
    }
}
