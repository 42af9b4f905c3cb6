/*
 * Runs TestPinpad, which needs no terminal, through the device actions and the command queue. Pay
 * is posted raw so its commandGuid can be polled while it runs and then fetched. The other jobs
 * assert only what holds for either outcome: failed, or successful with the expected receipt line.
 */
package ru.raldenor.client.android.v3.pinpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.raldenor.client.android.AppHarness;

/** TestPinpad's jobs through /device/action/ and the queue (it answers at random, by design). */
@RunWith(RobolectricTestRunner.class)
public class TestPinpadTest {
    private AppHarness app;

    @After
    public void stop() {
        if (app != null)
            app.close();
    }

    @Test
    public void everyJobEndsInTheQueueAndPayCompletesOnItsOwnThread() throws Exception {
        // The app starts inside the test, so stop guards against a null app.
        app = AppHarness.start();
        app.saveDevices("{\"name\":\"Pinpad\",\"modelClassName\":\"ru.raldenor.client.android.v3.pinpad.device.TestPinpad\","
                + "\"type\":\"BANK_PINPAD\",\"config\":{\"printSellerCheck\":\"true\"}}");
        // pay finishes about 10 s later on a thread of its own; meanwhile the pinpad takes no other job
        JsonNode pay = app.post("/device/action/", "{\"action\":\"pinpad/pay\",\"data\":\"{\\\"amount\\\":12.5}\"}");
        // queue/getCommand takes the bare guid as its data and shows the pay still running.
        JsonNode waiting = app.action("queue/getCommand", pay.get("commandGuid").asText());
        assertEquals(false, waiting.get("commandCompleted").asBoolean());
        assertTrue(waiting.get("commandStatus").asText().startsWith("Отправка данных на Пинпад"));
        // While pay runs, a second job is refused at once.
        assertEquals("Уже запущена другая команда", app.action("pinpad/cancelpay", "{\"amount\":1.0}").get("errorMessage").asText());
        // Fetches the pay command's result by its guid.
        JsonNode paid = app.command(pay.get("commandGuid").asText());
        assertTrue(paid.toString(), paid.get("isSuccess").asBoolean());
        assertTrue(paid.get("data").get("checkBuyer").asText().startsWith("Строка оплата: 12.5"));
        // Since printSellerCheck is true, checkSeller is text exactly when the payment succeeded.
        assertEquals(paid.get("data").get("success").asBoolean(), paid.get("data").get("checkSeller").isTextual());

        String[][] payments = {{"pinpad/cancelpay", "Строка возврата: 3.0"}, {"pinpad/returnpay", "Строка возврата 3: 3.0"},
                {"pinpad/cancelPayOnFail", "Строка возврата 2: 3.0"}};
        for (String[] row : payments) {
            JsonNode done = app.action(row[0], "{\"amount\":3.0,\"RRN\":\"1\"}");
            assertTrue(row[0] + ": " + done, done.get("commandCompleted").asBoolean());
            JsonNode data = done.get("data");
            // A failed answer passes; a successful one must start with the row's receipt line.
            assertTrue(row[0] + ": " + done, !data.get("success").asBoolean() || data.get("checkBuyer").asText().startsWith(row[1]));
        }
        for (String action : new String[]{"pinpad/reportZ", "pinpad/reportShort", "pinpad/reportLong", "pinpad/copyLastDoc"}) {
            JsonNode done = app.action(action, "{}");
            assertTrue(action + ": " + done, done.get("commandCompleted").asBoolean());
            JsonNode data = done.get("data");
            // checkStr may be null; otherwise it must start with the first receipt line.
            assertTrue(action + ": " + done, data.get("checkStr").isNull() || data.get("checkStr").asText().startsWith("Строка 1"));
        }

        JsonNode checked = app.action("pinpad/checkConnection", "{}");
        assertTrue(checked.get("isSuccess").asBoolean() && checked.get("commandCompleted").asBoolean());

        // copyDocByDocNumber is not done by this pinpad and answers with its refusal text.
        JsonNode unsupported = app.action("pinpad/copyDocByDocNumber", "{\"receiptNumber\":1}");
        assertTrue(unsupported.get("errorMessage").asText().startsWith("Данный пинпад не"));
    }
}
