package ru.raldenor.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The HTTP API of the running app (MainService's servers on 4800 and 4900). */
@RunWith(RobolectricTestRunner.class)
public class HttpApiTest {
    static final String TEST_PRINTER = "{\"name\":\"Test\",\"modelClassName\":\"ru.raldenor.client.android.v3.checkprinter.device.TestTextCheckPrinter\",\"type\":\"CHECK_PRINTER\",\"config\":{}}";
    static final String TEST_PINPAD = "{\"name\":\"Pinpad\",\"modelClassName\":\"ru.raldenor.client.android.v3.pinpad.device.TestPinpad\",\"type\":\"BANK_PINPAD\",\"config\":{}}";

    private AppHarness app;

    @After
    public void stop() {
        if (app != null) {
            app.close();
        }
    }

    @Test
    public void settingsAreSavedAndServed() throws Exception {
        app = AppHarness.start();
        assertEquals(18, app.post("/device/getModelList/", "").get("data").size());

        JsonNode saved = app.saveDevices(TEST_PRINTER, TEST_PINPAD).get("data").get("deviceList");
        assertEquals(2, saved.size());
        String printerGuid = saved.get(0).get("guid").asText();
        assertFalse(printerGuid.isEmpty());

        JsonNode config = app.post("/device/getConfig/", "").get("data").get("deviceList");
        assertEquals(printerGuid, config.get(0).get("guid").asText());
        assertEquals("ru.raldenor.client.android.v3.pinpad.device.TestPinpad", config.get(1).get("modelClassName").asText());

        JsonNode status = app.post("/device/status/", "").get("data");
        assertEquals("3.0.40.android", status.get("version").asText());
        assertEquals(2, status.get("deviceList").size());
    }

    @Test
    public void actionsGoThroughTheQueue() throws Exception {
        app = AppHarness.start();
        app.saveDevices(TEST_PRINTER, TEST_PINPAD);

        JsonNode queued = app.post("/device/action/", "{\"action\":\"pinpad/pay\",\"data\":\"{\\\"amount\\\":120.5}\"}");
        assertFalse(queued.get("commandCompleted").asBoolean());
        JsonNode done = app.command(queued.get("commandGuid").asText());
        assertTrue(done.toString(), done.get("isSuccess").asBoolean());
        assertTrue(done.get("commandCompleted").asBoolean());

        JsonNode unknown = app.action("checkprinter/noSuchAction", "{}");
        assertFalse(unknown.get("isSuccess").asBoolean());

        JsonNode other = app.action("nothing/atAll", "{}");
        assertTrue(other.get("errorMessage").asText().startsWith("Неизвестная команда"));
    }

    @Test
    public void anotherShopIsRefused() throws Exception {
        app = AppHarness.start();
        app.post("/device/saveConfig/", "{\"shopId\":\"7\",\"deviceList\":[" + TEST_PRINTER + "]}");
        JsonNode refused = app.post("/device/action/", "{\"action\":\"checkprinter/reportX\",\"shopId\":8}");
        assertFalse(refused.get("isSuccess").asBoolean());
        assertEquals("Открыта не верная торговая точка", refused.get("errorTitle").asText());
        assertTrue(app.post("/device/action/", "{\"action\":\"checkprinter/reportX\",\"shopId\":7}").get("isSuccess").asBoolean());
        assertFalse(app.post("/device/getConfig/", "").get("data").hasNonNull("shopId")); // the device list alone
    }

    @Test
    public void theShownSiteCallsFromItsOrigin() throws Exception {
        app = AppHarness.start();
        HttpResponse<String> reply = app.await(() -> HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:4800/device/status/"))
                .header("Origin", "https://front.raldenor.ru").POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()));
        assertEquals("https://front.raldenor.ru", reply.headers().firstValue("Access-Control-Allow-Origin").get());
        assertTrue(reply.body().contains("3.0.40.android"));
    }

    @Test
    public void redirects() throws Exception {
        app = AppHarness.start();
        JsonNode site = app.await(() -> AppHarness.JSON.readTree(AppHarness.request("http://127.0.0.1:4800/redirect/?site=example.org", null)));
        assertEquals("https://example.org", site.get("location").asText());
        JsonNode front = app.await(() -> AppHarness.JSON.readTree(AppHarness.request("http://127.0.0.1:4800/f/", null)));
        assertEquals("https://front.raldenor.ru/", front.get("location").asText());
    }

    @Test
    public void httpsServesTheSameRoutes() throws Exception {
        app = AppHarness.start();
        KeyStore keyStore = KeyStore.getInstance("BKS");
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("keystore.bks")) {
            keyStore.load(in, "KEYSTORE_PASSWORD".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        String body = app.await(() -> {
            HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:4900/device/getModelList/").openConnection();
            c.setSSLSocketFactory(ssl.getSocketFactory());
            c.setRequestMethod("POST");
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                in.transferTo(buf);
                return buf.toString(StandardCharsets.UTF_8);
            }
        });
        assertEquals(18, AppHarness.JSON.readTree(body).get("data").size());
    }

    @Test
    public void firstStartSavesAPairedAtolPrinter() throws Exception {
        BluetoothDevice atol = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(atol).setName("ATOL 30F");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(atol));
        app = AppHarness.start();
        JsonNode devices = app.post("/device/getConfig/", "").get("data").get("deviceList");
        assertEquals(1, devices.size());
        assertEquals("BLUETOOTH", devices.get(0).get("portType").asText());
        assertEquals("00:11:22:33:44:55", devices.get(0).get("bluetoothAddress").asText());
    }

    @Test
    public void firstStartWithNoDeviceSavesEmptySettings() throws Exception {
        app = AppHarness.start();
        assertNotNull(RuntimeEnvironment.getApplication().getSharedPreferences("kkm", 0).getString("config.json", null));
        assertEquals(0, app.post("/device/getConfig/", "").get("data").get("deviceList").size());
    }
}
