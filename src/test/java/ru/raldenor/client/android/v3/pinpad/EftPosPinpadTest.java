/*
 * Runs the UCS EftPosPinpad through the app's device actions against a local UCS terminal, once
 * over LAN and once over USB, and checks how a declined payment, an unknown cancel and a closed
 * terminal are reported. Each test starts a fresh terminal and app in start and closes both in
 * stop. save registers the pinpad with the terminal's port, so it can only run after start. The
 * payment, return, cancel and report checks live in UcsPinpads.allJobs, which both transport tests
 * share.
 */
package ru.raldenor.client.android.v3.pinpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.raldenor.client.android.AppHarness;
import stubs.ucs.UcsTerminal;

/** EftPosPinpad's jobs through /device/action/ and the queue, against the stand-in UCS terminal on LAN and on USB. */
@RunWith(RobolectricTestRunner.class)
public class EftPosPinpadTest {
    private UcsTerminal terminal;
    private AppHarness app;

    @Before
    public void start() throws Exception {
        Properties settings = new Properties();
        // The terminal refuses the amount 13.13, which the decline test pays.
        settings.setProperty("ucs.decline", "13.13");
        // Both ports are passed as 0 and read back afterwards through port() and serialPort().
        terminal = UcsTerminal.start(0, 0, settings);
        // The serial side's address is published as a JVM-wide system property before the app
        // starts.
        System.setProperty("usb.serial.terminal", "127.0.0.1:" + terminal.serialPort());
        app = AppHarness.start();
    }

    @After
    public void stop() throws Exception {
        // app stays null if AppHarness.start threw, and only the terminal is closed then.
        if (app != null)
            app.close();
        terminal.close();
    }

    /**
     * The device record always carries the terminal's TCP port as lanPort, even when portType is
     * USB.
     */
    private void save(String portType) throws Exception {
        app.saveDevices("{\"name\":\"UCS\",\"modelClassName\":\"ru.raldenor.client.android.v3.pinpad.device.EftPosPinpad\","
                + "\"type\":\"BANK_PINPAD\",\"portType\":\"" + portType + "\",\"lanAddress\":\"127.0.0.1\",\"lanPort\":" + terminal.port()
                + ",\"config\":{\"terminalID\":\"12345678\",\"printSellerCheck\":\"true\"}}");
    }

    @Test
    public void jobsOverLan() throws Exception {
        save("LAN");
        // true: the login answer is expected to carry the terminal id.
        UcsPinpads.allJobs(app, true);
    }

    @Test
    public void jobsOverUsb() throws Exception {
        // Plugs in the USB terminal first, then saves the pinpad on USB.
        UcsPinpads.attachUsbTerminal();
        save("USB");
        UcsPinpads.allJobs(app, true);
    }

    @Test
    public void declinedPaymentUnknownReferenceAndStoppedTerminalEndInErrors() throws Exception {
        save("LAN");
        // Clears the stream's wait between operations so the pay is written at once.
        UcsPinpads.pauseOver();
        // completed with the terminal's answer and receipt, and the refusal as its error
        JsonNode declined = app.action("pinpad/pay", "{\"amount\":13.13}");
        assertFalse(declined.get("data").get("success").asBoolean());
        assertTrue(declined.get("data").get("checkBuyer").asText().contains("ОТКАЗАНО (05)"));
        assertEquals("05", declined.get("errorCode").asText());
        assertEquals("ОТКАЗАНО", declined.get("errorMessage").asText());

        UcsPinpads.pauseOver();
        // RRN 1 was never approved by the terminal, so the cancel fails with isSuccess false.
        JsonNode unknown = app.action("pinpad/cancelpay", "{\"amount\":1.0,\"RRN\":\"1\"}");
        assertFalse(unknown.get("isSuccess").asBoolean());
        assertTrue(unknown.toString(), unknown.get("errorMessage").asText().startsWith("Транзакция не найдена"));

        // With the terminal closed, the next pay cannot connect and is reported through
        // errorTitle.
        terminal.close();
        JsonNode lost = app.action("pinpad/pay", "{\"amount\":1.00}");
        assertFalse(lost.get("isSuccess").asBoolean());
        assertEquals("Ошибка подключения к банковскому терминалу", lost.get("errorTitle").asText());
    }
}
