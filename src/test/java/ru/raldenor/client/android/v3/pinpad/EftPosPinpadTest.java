package ru.raldenor.client.android.v3.pinpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static ru.raldenor.client.android.v3.pinpad.UcsPinpads.done;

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
        settings.setProperty("ucs.decline", "13.13");
        terminal = UcsTerminal.start(0, 0, settings);
        System.setProperty("usb.serial.terminal", "127.0.0.1:" + terminal.serialPort());
        app = AppHarness.start();
    }

    @After
    public void stop() throws Exception {
        if (app != null)
            app.close();
        terminal.close();
    }

    private void save(String portType) throws Exception {
        app.saveDevices("{\"name\":\"UCS\",\"modelClassName\":\"ru.raldenor.client.android.v3.pinpad.device.EftPosPinpad\","
                + "\"type\":\"BANK_PINPAD\",\"portType\":\"" + portType + "\",\"lanAddress\":\"127.0.0.1\",\"lanPort\":" + terminal.port()
                + ",\"config\":{\"terminalID\":\"12345678\",\"printSellerCheck\":\"true\"}}");
    }

    /** Every job the pinpad does, each checked against the terminal's journal. */
    static void allJobs(AppHarness app) throws Exception {
        JsonNode login = done(app, "pinpad/checkConnection", "{}");
        assertEquals("0012345678", login.get("terminalId").asText());

        String[] rrn = new String[3];
        String[] amounts = {"125.50", "40.00", "7.25"};
        for (int i = 0; i < 3; i++) {
            JsonNode pay = done(app, "pinpad/pay", "{\"amount\":" + amounts[i] + "}");
            assertTrue(pay.toString(), pay.get("success").asBoolean());
            assertTrue(pay.get("RRN").asText().matches("\\d{12}"));
            assertEquals("0012345678", pay.get("termNum").asText());
            assertTrue(pay.get("authCode").asText().matches("\\d{6}"));
            assertTrue(pay.get("checkBuyer").asText().contains("Сумма: " + amounts[i] + " RUB"));
            assertTrue(pay.get("checkSeller").asText().contains("ОДОБРЕНО"));
            rrn[i] = pay.get("RRN").asText();
        }
        String[][] byRrn = {
                {"pinpad/returnpay", "20.0", rrn[0], "ВОЗВРАТ"},
                {"pinpad/cancelpay", "40.0", rrn[1], "ОТМЕНА"},
                {"pinpad/cancelPayOnFail", "7.25", rrn[2], "ОТМЕНА"},
        };
        for (String[] row : byRrn) {
            JsonNode answer = done(app, row[0], "{\"amount\":" + row[1] + ",\"RRN\":\"" + row[2] + "\"}");
            assertTrue(row[0], answer.get("success").asBoolean());
            assertNotEquals(row[2], answer.get("RRN").asText());
            assertTrue(row[0] + ": " + answer, answer.get("checkBuyer").asText().startsWith(row[3]));
        }

        String[][] reports = {
                {"pinpad/copyDocByReferenceNumber", "RRN: " + rrn[0]},
                {"pinpad/reportShort", "Итого: 105.50"},
                {"pinpad/reportLong", "ОТМЕНА"},
                {"pinpad/reportZ", "СВЕРКА ИТОГОВ"},
                {"pinpad/reportShort", "Оплата: 0 на 0.00"},
        };
        for (String[] row : reports) {
            JsonNode report = done(app, row[0], "{\"referenceNumber\":\"" + rrn[0] + "\"}");
            assertTrue(row[0] + ": " + report, report.get("checkStr").asText().contains(row[1]));
        }
    }

    @Test
    public void jobsOverLan() throws Exception {
        save("LAN");
        allJobs(app);
    }

    @Test
    public void jobsOverUsb() throws Exception {
        UcsPinpads.attachUsbTerminal();
        save("USB");
        allJobs(app);
    }

    @Test
    public void declinedPaymentUnknownReferenceAndStoppedTerminalEndInErrors() throws Exception {
        save("LAN");
        UcsPinpads.pauseOver();
        JsonNode declined = app.action("pinpad/pay", "{\"amount\":13.13}");
        assertFalse(declined.get("isSuccess").asBoolean());
        assertEquals("05", declined.get("errorCode").asText());
        assertEquals("ОТКАЗАНО", declined.get("errorMessage").asText());

        UcsPinpads.pauseOver();
        JsonNode unknown = app.action("pinpad/cancelpay", "{\"amount\":1.0,\"RRN\":\"1\"}");
        assertFalse(unknown.get("isSuccess").asBoolean());
        assertTrue(unknown.toString(), unknown.get("errorMessage").asText().startsWith("Транзакция не найдена"));

        terminal.close();
        JsonNode lost = app.action("pinpad/pay", "{\"amount\":1.00}");
        assertFalse(lost.get("isSuccess").asBoolean());
        assertEquals("Ошибка подключения к банковскому терминалу", lost.get("errorTitle").asText());
    }
}
