/*
 * Saves an EftPosMMPinpad pointed at a UcsTerminal on port 17002 and runs the pinpad actions over
 * LAN, USB serial and PPP links, mostly through UcsPinpads.allJobs. start() tells the terminal to
 * decline amounts of 13.13 and sets the usb.serial.terminal property to the terminal's serial port
 * before the app starts; stop() closes the app, then the terminal. Several tests close or restart
 * the terminal around save() to see how the pinpad behaves when the terminal is off, on another
 * port, or drops every connection.
 */
package ru.raldenor.client.android.v3.pinpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.raldenor.client.android.AppHarness;
import stubs.ucs.UcsTerminal;

/**
 * EftPosMMPinpad's jobs through /device/action/ and the queue, driven through MMService (bound by the harness),
 * against the stand-in UCS terminal over IP, RS (USB serial) and PPP (USB). The terminal listens
 * on 17002, the library's default terminal port, which PPP uses.
 */
@RunWith(RobolectricTestRunner.class)
public class EftPosMMPinpadTest {
    private UcsTerminal terminal;
    private AppHarness app;

    @Before
    public void start() throws Exception {
        // ucs.decline makes the terminal decline this amount, which
        // declinedPaymentUnknownReferenceAndStoppedTerminalEndInErrors sends.
        Properties settings = new Properties();
        settings.setProperty("ucs.decline", "13.13");
        terminal = UcsTerminal.start(17002, 0, settings);
        // Set before AppHarness.start(), pointing USB serial links at the terminal's serial port
        // on the local host.
        System.setProperty("usb.serial.terminal", "127.0.0.1:" + terminal.serialPort());
        app = AppHarness.start();
    }

    @After
    public void stop() throws Exception {
        // app stays null if AppHarness.start() threw.
        if (app != null)
            app.close();
        terminal.close();
    }

    private void save(String portType, String config) throws Exception {
        // config is placed in front of printSellerCheck, so a non-empty config must end with a
        // comma, as every caller's does; an empty one saves no terminalID.
        app.saveDevices("{\"name\":\"UCS MM\",\"modelClassName\":\"ru.raldenor.client.android.v3.pinpad.device.EftPosMMPinpad\","
                + "\"type\":\"BANK_PINPAD\",\"portType\":\"" + portType + "\",\"lanAddress\":\"127.0.0.1\",\"lanPort\":" + terminal.port()
                + ",\"config\":{" + config + "\"printSellerCheck\":\"true\"}}");
    }

    @Test
    public void jobsOverIpWithTheTidTheTerminalGives() throws Exception {
        // Saved once with terminalID 0 and once with none; either way the saved config must come
        // back holding the terminal's own ID, 12345678.
        for (String tid : new String[]{"\"terminalID\":\"0\",", ""}) {
            save("LAN", tid);
            JsonNode device = app.post("/device/getConfig/", "").get("data").get("deviceList").get(0);
            assertEquals(tid, "12345678", device.get("config").get("terminalID").asText());
        }
        UcsPinpads.allJobs(app, false);
    }

    @Test
    public void paymentWithNoTidWhenTheTerminalWasOffAtSetUp() throws Exception {
        // The terminal is down while the device is saved, so no ID can be read then; a fresh
        // terminal with default settings must still take the payment.
        terminal.close();
        save("LAN", "");
        terminal = UcsTerminal.start(17002, 0, new Properties());
        assertTrue(UcsPinpads.done(app, "pinpad/pay", "{\"amount\":1.00}").get("success").asBoolean());
    }

    @Test
    public void terminalOnAPortAbove32767() throws Exception {
        terminal.close();
        // 40002 is above 32767, the largest signed 16-bit value.
        terminal = UcsTerminal.start(40002, 0, new Properties());
        save("LAN", "\"terminalID\":\"12345678\",");
        assertTrue(UcsPinpads.done(app, "pinpad/pay", "{\"amount\":1.00}").get("success").asBoolean());
    }

    @Test
    public void jobsOverRs() throws Exception {
        // attachUsbTerminal is called before save() for both USB link types.
        UcsPinpads.attachUsbTerminal();
        save("USB", "\"terminalID\":\"12345678\",");
        UcsPinpads.allJobs(app, false);
    }

    @Test
    public void jobsOverPpp() throws Exception {
        UcsPinpads.attachUsbTerminal();
        save("PPP", "\"terminalID\":\"12345678\",");
        UcsPinpads.allJobs(app, false);
    }

    @Test
    public void pppLinkIsLetGoWhenTheTerminalHangsUp() throws Exception {
        UcsPinpads.attachUsbTerminal();
        terminal.close();
        save("PPP", "\"terminalID\":\"12345678\",");
        // Takes port 17002 and closes every connection as soon as it is accepted; closing the
        // socket at the end of the try makes accept throw, and the thread returns.
        try (ServerSocket hangsUp = new ServerSocket(17002, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                while (true) {
                    try {
                        hangsUp.accept().close();
                    } catch (IOException e) {
                        return;
                    }
                }
            }).start();
            // The ppp-worker count before the failing check must equal the count after, so a
            // failed link leaves no worker running.
            long workers = pppWorkers();
            assertFalse(app.action("pinpad/checkConnection", "{}").get("isSuccess").asBoolean());
            assertEquals(workers, pppWorkers());
        }
    }

    private static long pppWorkers() {
        // Counts the live threads named exactly ppp-worker.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ppp-worker")).count();
    }

    @Test
    public void declinedPaymentUnknownReferenceAndStoppedTerminalEndInErrors() throws Exception {
        save("LAN", "\"terminalID\":\"12345678\",");
        // the terminal wants a login first: the library logs in and sends the payment again
        JsonNode declined = app.action("pinpad/pay", "{\"amount\":13.13}");
        assertFalse(declined.get("data").get("success").asBoolean());
        // The buyer's slip carries the decline text and code 05, which also come back as errorCode
        // and errorMessage.
        assertTrue(declined.get("data").get("checkBuyer").asText().contains("ОТКАЗАНО (05)"));
        assertEquals("05", declined.get("errorCode").asText());
        assertEquals("ОТКАЗАНО", declined.get("errorMessage").asText());

        // RRN 1 matches no earlier payment, so the cancel finds nothing.
        JsonNode unknown = app.action("pinpad/cancelpay", "{\"amount\":1.0,\"RRN\":\"1\"}");
        assertFalse(unknown.get("isSuccess").asBoolean());
        assertEquals("Транзакция не найдена", unknown.get("errorMessage").asText());

        // With the terminal stopped, the payment fails at connecting, under its own error title.
        terminal.close();
        JsonNode lost = app.action("pinpad/pay", "{\"amount\":1.00}");
        assertFalse(lost.get("isSuccess").asBoolean());
        assertEquals("Подключение к терминалу", lost.get("errorTitle").asText());
    }
}
