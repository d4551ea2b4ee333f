package me.obbenia.smsgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.telephony.SmsManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SmsGatewayServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private FakeServer server;
    private ServiceController<SmsGatewayService> service;

    @Before
    public void setUp() throws Exception {
        server = new FakeServer();
        Prefs.setServerUrl(app, server.url());
        Prefs.setToken(app, "tok");
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        FakeServer.phoneWithSim(app);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        server.close();
    }

    private void startService() {
        service = Robolectric.buildService(SmsGatewayService.class).create().startCommand(0, 1);
    }

    private ShadowSmsManager radio() {
        return shadowOf(app.getSystemService(SmsManager.class).createForSubscriptionId(1));
    }

    @Test
    public void polledJobIsSentAndReportedSent() throws Exception {
        server.jobs.add("{\"id\":\"j1\",\"to\":\"+351910000000\",\"message\":\"Olá\",\"sim_slot\":0}");
        startService();

        assertTrue(FakeServer.await(() -> radio().getLastSentTextMessageParams() != null));
        ShadowSmsManager.TextSmsParams sms = radio().getLastSentTextMessageParams();
        assertEquals("+351910000000", sms.getDestinationAddress());
        assertEquals("Olá", sms.getText());
        assertTrue(server.lastQuery, server.lastQuery.startsWith("timeout=25&battery="));

        FakeServer.radio(app, sms.getSentIntent(), Activity.RESULT_OK);
        JSONObject report = new JSONObject(server.nextReport());
        assertEquals("j1", report.getString("id"));
        assertEquals("sent", report.getString("status"));
        assertEquals(1, Prefs.getSentCount(app));
        assertEquals("Telefone 1", Prefs.getDeviceName(app));
        assertEquals("ONLINE", SmsGatewayService.currentState);
    }
}
