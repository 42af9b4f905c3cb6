/*
 * Drives SberPinpad through the app's device actions against a local Sber terminal set to decline
 * 1313, in hundredths the 13.13 paid below. The pinpad is saved on LAN before each test. One test
 * pays three times, returns and cancels by RRN and reads the terminal's reports up to the batch
 * close. The other checks a declined payment, cancels with an unknown or missing RRN, unsupported
 * jobs and a closed terminal.
 */
package ru.raldenor.client.android.v3.pinpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.raldenor.client.android.AppHarness;
import stubs.sber.SberTerminal;

/** SberPinpad's jobs through /device/action/ and the queue, against the stand-in terminal. */
@RunWith(RobolectricTestRunner.class)
public class SberPinpadTest {
    private SberTerminal terminal;
    private AppHarness app;

    @Before
    public void start() throws Exception {
        SberTerminal.Settings settings = new SberTerminal.Settings();
        settings.declineAmount = 1313L;
        // Started on port 0; the saved lanPort is read back from getPort().
        terminal = SberTerminal.start(0, settings);
        app = AppHarness.start();
        app.saveDevices("{\"name\":\"Sber\",\"modelClassName\":\"ru.raldenor.client.android.v3.pinpad.device.SberPinpad\","
                + "\"type\":\"BANK_PINPAD\",\"portType\":\"LAN\",\"lanAddress\":\"127.0.0.1\",\"lanPort\":" + terminal.getPort()
                + ",\"config\":{\"terminalID\":\"1234\",\"printSellerCheck\":\"true\"}}");
    }

    @After
    public void stop() throws Exception {
        if (app != null)
            app.close();
        terminal.close();
    }

    private String pay(String amount) throws Exception {
        // app.done asserts a completed command and returns its data node.
        JsonNode pay = app.done("pinpad/pay", "{\"amount\":" + amount + "}");
        assertTrue(pay.get("success").asBoolean());
        assertTrue(pay.get("RRN").asText().matches("\\d{12}"));
        // The configured terminalID 1234 comes back padded to eight digits.
        assertEquals("00001234", pay.get("termNum").asText());
        assertTrue(pay.get("checkBuyer").asText().contains("Сумма: " + amount + " RUB"));
        assertTrue(pay.get("checkSeller").asText().contains("КОПИЯ КАССИРА"));
        // cardName is only checked to end in 1234.
        assertTrue(pay.get("cardName").asText().endsWith("1234"));
        assertFalse(pay.get("authCode").asText().isEmpty());
        assertFalse(pay.get("trxDate").isNull());
        return pay.get("RRN").asText();
    }

    @Test
    public void cardAndServiceOperationsGoThroughTheTerminal() throws Exception {
        // The three RRNs feed the return and the cancels below.
        String first = pay("310.40"), second = pay("40.00"), third = pay("7.25");

        // Each row: action, amount, RRN of the payment it targets, and a word the buyer receipt
        // must contain. The return of 100.0 is partial against 310.40.
        String[][] byRrn = {
                {"pinpad/returnpay", "100.0", first, "ВОЗВРАТ"},
                {"pinpad/cancelpay", "40.0", second, "ОТМЕНА"},
                {"pinpad/cancelPayOnFail", "7.25", third, "ОТМЕНА"},
        };
        for (String[] row : byRrn) {
            JsonNode answer = app.done(row[0], "{\"amount\":" + row[1] + ",\"RRN\":\"" + row[2] + "\"}");
            assertTrue(row[0], answer.get("success").asBoolean());
            // Each of these operations gets an RRN of its own, different from the payment's.
            assertNotEquals(row[2], answer.get("RRN").asText());
            assertTrue(row[0], answer.get("checkBuyer").asText().contains(row[3]));
        }

        // the terminal's journal, as its reports show it; the totals close the batch
        String[][] reports = {
                {"pinpad/checkConnection", "Связь установлена"},
                {"pinpad/reportShort", "Итого: 210.40"},
                {"pinpad/reportLong", first},
                {"pinpad/reportZ", "пакет закрыт"},
                {"pinpad/reportShort", "Пакет: 2"},
        };
        // The short total is 310.40 + 40.00 + 7.25 - 100.00 - 40.00 - 7.25 = 210.40. After reportZ
        // the short report shows "Пакет: 2". Every report carries terminalId 00112233, which
        // differs from the configured terminal id.
        for (String[] row : reports) {
            JsonNode report = app.done(row[0], "{}");
            assertTrue(row[0] + ": " + report, report.get("checkStr").asText().contains(row[1]));
            assertEquals("00112233", report.get("terminalId").asText());
        }
    }

    @Test
    public void declinesRefusalsAndALostTerminalEndInErrors() throws Exception {
        // 13.13 matches the terminal's declineAmount of 1313.
        JsonNode declined = app.action("pinpad/pay", "{\"amount\":13.13}");
        assertFalse(declined.get("isSuccess").asBoolean());
        assertEquals("05", declined.get("errorCode").asText());
        assertEquals("Отказано эмитентом", declined.get("errorMessage").asText());

        // a cancel by an RRN that the terminal never approved, and one without an RRN
        JsonNode unknown = app.action("pinpad/cancelpay", "{\"amount\":1.0,\"RRN\":\"000000000001\"}");
        assertTrue(unknown.get("errorMessage").asText().startsWith("Операция не найдена"));
        // Without an RRN the cancel is refused with a message mentioning ВОЗВРАТ.
        assertTrue(app.action("pinpad/cancelpay", "{\"amount\":1.0}").get("errorMessage").asText().contains("ВОЗВРАТ"));

        // the jobs that this pinpad does not do answer at once with their error
        for (String action : new String[]{"pinpad/copyLastDoc", "pinpad/copyDocByDocNumber",
                "pinpad/copyDocByReferenceNumber", "pinpad/processingCancel"}) {
            // One body carries both receiptNumber and referenceNumber, so it fits every action in
            // the list.
            JsonNode answer = app.action(action, "{\"receiptNumber\":1,\"referenceNumber\":\"1\"}");
            assertFalse(action, answer.get("isSuccess").asBoolean());
            assertTrue(action + ": " + answer, answer.get("errorMessage").asText().startsWith("Данный пинпад не"));
        }

        // Closing the terminal makes the next pay fail to connect.
        terminal.close();
        JsonNode lost = app.action("pinpad/pay", "{\"amount\":1.00}");
        assertFalse(lost.get("isSuccess").asBoolean());
        assertEquals("Ошибка подключения к банковскому терминалу", lost.get("errorTitle").asText());
    }
}
