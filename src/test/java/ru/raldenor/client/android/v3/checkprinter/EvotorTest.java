package ru.raldenor.client.android.v3.checkprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.raldenor.client.android.AppHarness;
import stubs.evotor.EvotorTerminal;

/** EvotorCheckPrinter / EvotorWithBankCheckPrinter commands, carried out by the stand-in terminal app through the queue. */
@RunWith(RobolectricTestRunner.class)
public class EvotorTest {
    static final String PKG = "ru.raldenor.client.android.v3.checkprinter.device.";
    /**
     * The total is 620 and the payment is 300 + 420 = 720, so change is 100 and the cash kept is
     * 300 - 100 = 200, as the Z report below expects.
     */
    static final String SALE = "{\"personList\":[{\"name\":\"Guest\",\"itemList\":["
            + "{\"name\":\"Borscht\",\"itemPrice\":250.0,\"priceWithDiscount\":250.0,\"quantity\":2.0},"
            + "{\"name\":\"Mors\",\"itemPrice\":120.0,\"priceWithDiscount\":120.0,\"quantity\":1.0}]}],"
            + "\"paymentMoneyValue\":300.0,\"paymentElectronicallyValue\":420.0}";
    static final String RETURN = "{\"personList\":[{\"name\":\"Guest\",\"itemList\":["
            + "{\"name\":\"Mors\",\"itemPrice\":120.0,\"priceWithDiscount\":120.0,\"quantity\":1.0}]}],\"paymentMoneyValue\":120.0}";

    private EvotorTerminal terminal;
    private AppHarness app;

    @Before
    public void start() {
        app = AppHarness.start();
        terminal = EvotorTerminal.start("http://127.0.0.1:4800", 50);
    }

    @After
    public void stop() {
        terminal.close();
        if (app != null) {
            app.close();
        }
    }

    private void save(String model) throws Exception {
        app.saveDevices("{\"name\":\"Evotor\",\"modelClassName\":\"" + PKG + model + "\",\"type\":\"CHECK_PRINTER\",\"config\":{}}");
    }

    @Test
    public void bothModelsHaveTheirCommandsCarriedOut() throws Exception {
        // Each model's pass ends with a Z report, so the report number goes 1 and then 2.
        int session = 0;
        for (String model : new String[]{"EvotorCheckPrinter", "EvotorWithBankCheckPrinter"}) {
            save(model);
            session++;
            JsonNode sale = app.done("checkprinter/printCheck", SALE);
            assertEquals("SELL", sale.get("checkType").asText());
            assertEquals(620.0, sale.get("receiptSum").asDouble(), 0.001);
            assertEquals(100.0, sale.get("change").asDouble(), 0.001);
            JsonNode ret = app.done("checkprinter/printReturnCheck", RETURN);
            assertEquals("PAYBACK", ret.get("checkType").asText());
            // The return receives the next document number after the sale.
            assertEquals(sale.get("documentNumber").asLong() + 1, ret.get("documentNumber").asLong());
            assertEquals(620.0, app.done("checkprinter/printPredCheck", SALE).get("total").asDouble(), 0.001);
            assertEquals(2, app.done("checkprinter/printText", "{\"lineList\":[\"Thank you\",\"QR:https://shop.example\"]}").get("lineCount").asInt());
            JsonNode z = app.done("checkprinter/reportZ", "{}");
            assertEquals(session, z.get("number").asInt());
            assertEquals(1, z.get("sellReceiptCount").asInt());
            assertEquals(200.0, z.get("sellCashValue").asDouble(), 0.001);
            assertEquals(420.0, z.get("sellElectronicallyValue").asDouble(), 0.001);
            assertEquals(120.0, z.get("sellReturnCashValue").asDouble(), 0.001);

            List<String> printed = terminal.printed();
            // The last five printed documents must be, in order, the sale, the return, the
            // pre-check, the text and the Z report.
            String[] expected = {"Borscht  2 x 250.00 = 500.00", "ВОЗВРАТ ПРИХОДА", "СЧЕТ (ПРЕДЧЕК)", "Thank you", "ОТЧЕТ О ЗАКРЫТИИ СМЕНЫ " + session};
            for (int k = 0; k < expected.length; k++) {
                String doc = printed.get(printed.size() - expected.length + k);
                assertTrue(model + ": " + doc, doc.contains(expected[k]));
            }
        }
    }

    @Test
    public void declinedAndUnansweredCommands() throws Exception {
        save("EvotorCheckPrinter");
        // Paying 100 + 420 = 520 against 620 is refused with both sums in the message.
        JsonNode declined = app.action("checkprinter/printCheck", SALE.replace("300.0", "100.0"));
        assertFalse(declined.get("isSuccess").asBoolean());
        assertEquals("Сумма оплаты 520.00 меньше суммы чека 620.00", declined.get("errorMessage").asText());

        terminal.close();
        // With the terminal closed, the posted command is only queued; its data is a JSON string
        // nested inside the request. After idling 1000 it is still incomplete and reported as
        // being sent to the device.
        JsonNode queued = app.post("/device/action/", "{\"action\":\"checkprinter/printText\",\"data\":\"{\\\"lineList\\\":[\\\"x\\\"]}\"}");
        String guid = queued.get("commandGuid").asText();
        AppHarness.idle(1000);
        JsonNode state = app.action("queue/getCommand", guid);
        assertFalse(state.get("commandCompleted").asBoolean());
        assertEquals("Отправка на устройство", state.get("commandStatus").asText());
    }
}
