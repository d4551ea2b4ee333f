/*
 * Robolectric tests of the screen. Start must store the typed settings and request the service.
 * Stop must request its stop and leave the gateway disabled. A status broadcast must rewrite the
 * status text. Each test builds the activity with setupActivity, which runs it through onResume,
 * so the status receiver is registered before the test acts.
 */
package me.obbenia.smsgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startSavesSettingsAndStartsTheService() {
        // The activity hands over the raw field text, so the assertions below check what Prefs
        // stores for it.
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        ((EditText) a.findViewById(R.id.server_url)).setText("http://127.0.0.1:8080/");
        ((EditText) a.findViewById(R.id.token)).setText(" tok ");
        a.findViewById(R.id.start).performClick();

        // The test expects the trailing slash to be dropped and the token's spaces trimmed.
        assertEquals("http://127.0.0.1:8080", Prefs.getServerUrl(app));
        assertEquals("tok", Prefs.getToken(app));
        // No READ_PHONE_STATE is granted here, so the spinner holds only the automatic entry and
        // its label is saved.
        assertEquals("Automático (SIM Padrão)", Prefs.getPreferredSimLabel(app));
        // Robolectric records the start request instead of running the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SmsGatewayService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void stopStopsTheServiceAndDisables() {
        // Enabled is set first so that the false read afterwards can only come from the Stop
        // click.
        Prefs.setEnabled(app, true);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        a.findViewById(R.id.stop).performClick();

        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(SmsGatewayService.class.getName(), stopped.getComponent().getClassName());
        assertEquals(false, Prefs.isEnabled(app));
    }

    @Test
    public void statusBroadcastRefreshesTheScreen() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        SmsGatewayService.currentState = "ONLINE";
        Prefs.incSentCount(app);
        // The broadcast is aimed at the app's own package, which the not-exported receiver
        // accepts. Idling the main looper delivers it and runs refresh.
        app.sendBroadcast(new Intent(SmsGatewayService.ACTION_STATUS).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The text was already built during refresh, so this later change cannot alter it. It also
        // keeps the static state from carrying over into other tests.
        SmsGatewayService.currentState = "STOPPED";

        String shown = ((TextView) a.findViewById(R.id.status)).getText().toString();
        assertTrue(shown, shown.contains("Estado: ONLINE") && shown.contains("Enviadas: 1"));
    }
}
