/*
 * Runs WebKassaKZCheckPrinter's cash-register actions through AppHarness against WebKassaStandIn,
 * served by HttpsStandIn on port 443, and reads each printed job back from an EscPosPrinter saved
 * as a LAN kitchen printer next to the check printer. start() builds the printer, the service and
 * the app in that order, because the kitchen printer's JSON needs printer.port() and every action
 * needs both devices saved. stop() closes them in reverse. One test walks a whole shift in a fixed
 * order, since each later assertion rests on the balances and document numbers the earlier steps
 * leave in the service. The other test drives the service's error answers through to the app.
 */
package ru.raldenor.client.android.v3.checkprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.raldenor.client.android.AppHarness;
import ru.raldenor.client.android.v3.utils.StringUtils;
import stubs.escpos.EscPosPrinter;
import stubs.https.HttpsStandIn;
import stubs.webkassa.WebKassaStandIn;

/**
 * WebKassaKZCheckPrinter's jobs against the WebKassa stand-in (https://kkm.webkassa.kz on 443 through
 * stubs/hosts), printing on an ESC/POS kitchen printer saved as its service printer.
 */
@RunWith(RobolectricTestRunner.class)
public class WebKassaTest {
    /**
     * Package prefix joined to the device class names in the saved device JSON.
     */
    static final String PKG = "ru.raldenor.client.android.v3.";

    private EscPosPrinter printer;
    private WebKassaStandIn webKassa;
    private HttpsStandIn https;
    private AppHarness app;

    @Before
    public void start() throws Exception {
        // The printer's listening port is read back with port() when the kitchen printer is saved,
        // not taken from the argument here.
        printer = EscPosPrinter.start(0);
        // The account the service accepts; cashier() must send the same login and password for a
        // request to succeed, and serviceErrorsReachTheApp sends a wrong password to get a
        // refusal.
        webKassa = new WebKassaStandIn().user("cashier@shop.example", "s3cret");
        // Every request path starting with /api/ is answered by webKassa.
        https = HttpsStandIn.start(443, Collections.singletonMap("/api/", webKassa));
        app = AppHarness.start();
        // The check printer's config carries cashBox, vat and printerNum 1, and the kitchen
        // printer carries printerNum 1 in its own config, pointed at this test's ESC/POS printer.
        app.saveDevices("{\"name\":\"WK\",\"modelClassName\":\"" + PKG + "checkprinter.device.WebKassaKZCheckPrinter\",\"type\":\"CHECK_PRINTER\","
                        + "\"config\":{\"cashBox\":\"SWK-STAND-1\",\"vat\":\"VAT12\",\"printerNum\":\"1\"}}",
                "{\"name\":\"Service\",\"modelClassName\":\"" + PKG + "kitchenprinter.device.ESCPOSKitchenPrinter\",\"type\":\"KITCHEN_PRINTER\","
                        + "\"portType\":\"LAN\",\"lanAddress\":\"127.0.0.1\",\"lanPort\":" + printer.port()
                        + ",\"config\":{\"printerNum\":\"1\",\"lineWidth\":\"42\",\"encoding\":\"cp866\",\"codePage\":\"17\",\"scale\":\"1\"}}");
    }

    @After
    public void stop() throws Exception {
        // app stays null if AppHarness.start() threw, so it is only closed when it exists.
        if (app != null) {
            app.close();
        }
        https.close();
        printer.close();
    }

    /** Cashier fields of a request, the password encrypted the way the front end stores it. */
    private static String cashier(String password) throws Exception {
        // The password is encrypted with StringUtils.encodeWithPassword and the fixed salt on
        // every call; any password but the account's makes the service refuse the request.
        return "\"kkmUser\":\"cashier@shop.example\",\"kkmPass\":\"" + StringUtils.encodeWithPassword(password, "<PASSWORD_SALT1>") + "\"";
    }

    private static String check(String guid, String items, double cash, double card) throws Exception {
        // Builds a check with one person, the given items joined as JSON, and the cash and card
        // amounts. Nothing checks the amounts against the items, so callers keep cash plus card
        // equal to the item total, e.g. 200 + 420 = 620 for the sale.
        return "{" + cashier("s3cret") + ",\"checkGuid\":\"" + guid + "\",\"personList\":[{\"name\":\"Guest\",\"itemList\":[" + items + "]}],"
                + "\"paymentMoneyValue\":" + cash + ",\"paymentElectronicallyValue\":" + card + "}";
    }

    private static String item(String name, double price, double qty) {
        // priceWithDiscount is set to price, so every item here is sold without a discount and its
        // line sum is price times qty.
        return "{\"name\":\"" + name + "\",\"itemPrice\":" + price + ",\"priceWithDiscount\":" + price + ",\"quantity\":" + qty + "}";
    }

    /** Job text without spaces of any kind (report sums are grouped with no-break spaces). */
    private static String flat(String s) {
        // Removes ordinary whitespace plus U+00A0 and U+202F, so every expected fragment in the
        // jobs table is written with no spaces, e.g. ИТОГО: 620.00 is matched as ИТОГО:620.00.
        return s.replaceAll("[\\s\\u00a0\\u202f]", "");
    }

    @Test
    public void cashRegisterJobsGoThroughTheService() throws Exception {
        // Borscht 2 x 250 = 500 plus Mors 120 gives 620, paid 200 in cash and 420 by card.
        String sale = check("sale-1", item("Borscht", 250, 2) + "," + item("Mors", 120, 1), 200, 420);
        // Rows run in this order on purpose: each drawer balance adds up the rows before it. 5000
        // opened, +1000 = 6000, -500 = 5500, then the sale's 200 cash in and the return's 120 cash
        // out give 5580 in the X and Z reports.
        String[][] jobs = {
                // action, data, what the printed job holds
                {"checkprinter/openSession", "{" + cashier("s3cret") + ",\"sum\":5000}", "Дата/время", "НАЛИЧНЫХВКАССЕ5000.0"},
                {"checkprinter/cashIncome", "{" + cashier("s3cret") + ",\"sum\":1000}", "ВНЕСЕНИЕ", "НАЛИЧНЫХВКАССЕ6000.0"},
                {"checkprinter/cashOutcome", "{" + cashier("s3cret") + ",\"sum\":500}", "ИЗЪЯТИЕ", "НАЛИЧНЫХВКАССЕ5500.0"},
                {"checkprinter/printCheck", sale, "ПРОДАЖА", "1.Borscht", "2x250.00500.00", "ИТОГО:620.00", "Банковскаякарта:420.00", "[QR"},
                {"checkprinter/printReturnCheck", check("return-1", item("Mors", 120, 1), 120, 0), "ВОЗВРАТПРОДАЖИ", "Mors", "ИТОГО:120.00"},
                {"checkprinter/copyLastDoc", "{" + cashier("s3cret") + ",\"checkGuid\":\"sale-1\"}", "ДУБЛИКАТ", "Borscht", "ИТОГО:620.00"},
                {"checkprinter/reportX", "{" + cashier("s3cret") + "}", "СМЕННЫЙX-ОТЧЕТ", "ПРОДАЖА1620,00", "Банковскаякарта420,00",
                        "ВОЗВРАТПРОДАЖИ1120,00", "Внесения6000,00", "Изъятия500,00", "НАЛИЧНЫХВКАССЕ5580,00"},
                {"checkprinter/reportZ", "{" + cashier("s3cret") + "}", "СМЕННЫЙZ-ОТЧЕТ", "НАЛИЧНЫХВКАССЕ5580,00", "Продаж620,00"},
                {"checkprinter/printText", "{\"lineList\":[\"Have a nice day\"]}", "Haveaniceday"},
                {"checkprinter/printKitchenReceipt", "{\"checkNum\":3,\"tableName\":\"T2\",\"personList\":[{\"name\":\"G\",\"itemList\":[{\"name\":\"Pilaf\",\"quantity\":2.0}]}]}", "Pilaf"},
                {"checkprinter/printPredCheck", sale, "СЧЕТ(ПРЕДЧЕК)", "Borscht", "Mors"},
        };
        // Kept so the service's answers can be checked after the loop; index 3 is the sale, 4 the
        // return, 7 the Z report.
        JsonNode[] results = new JsonNode[jobs.length];
        for (int i = 0; i < jobs.length; i++) {
            // The job count before the action, so the wait below is for a job this action printed
            // rather than one left from an earlier row.
            int before = printer.jobs().size();
            results[i] = app.action(jobs[i][0], jobs[i][1]);
            assertTrue(jobs[i][0] + ": " + results[i], results[i].get("isSuccess").asBoolean());
            // Asks for before + 1 jobs with a 5000 timeout; the last job returned is taken as this
            // action's output.
            List<String> printed = printer.awaitJobs(before + 1, 5000);
            String job = flat(printed.get(printed.size() - 1));
            // Columns from index 2 on are fragments that must all appear in the flattened job.
            for (int k = 2; k < jobs[i].length; k++) {
                assertTrue(jobs[i][0] + " lacks " + jobs[i][k] + ":\n" + job, job.contains(jobs[i][k]));
            }
        }
        // the service's answers reach the front end: check numbers in the shift, the Z report's totals
        assertEquals(1, results[3].get("data").get("documentNumber").asInt());
        assertFalse(results[3].get("data").get("fiscalSign").asText().isEmpty());
        assertEquals(2, results[4].get("data").get("documentNumber").asInt());
        // The Z report splits the shift by payment: 200 cash and 420 card from the sale, 120 cash
        // returned.
        JsonNode z = results[7].get("data");
        assertEquals(1, z.get("number").asInt());
        assertEquals(200.0, z.get("sellCashValue").asDouble(), 0.001);
        assertEquals(420.0, z.get("sellElectronicallyValue").asDouble(), 0.001);
        assertEquals(120.0, z.get("sellReturnCashValue").asDouble(), 0.001);
        // the Z report closed the shift: the next check opens shift 2 and is its first; its e-receipt goes to the customer
        JsonNode next = app.action("checkprinter/printCheck", check("sale-2", item("Tea", 50, 1), 50, 0).replaceFirst("\\{", "{\"ofdEmail\":\"guest@mail.example\","));
        assertEquals(1, next.get("data").get("documentNumber").asInt());
        // receiptsSent holds every address the service mailed a receipt to, so this single entry
        // means no earlier check asked for one.
        assertEquals(List.of("guest@mail.example"), webKassa.receiptsSent);
    }

    @Test
    public void serviceErrorsReachTheApp() throws Exception {
        // The service refuses the wrong password, and the app passes its text through under a
        // fixed error title.
        JsonNode wrong = app.action("checkprinter/reportX", "{" + cashier("wrong") + "}");
        assertFalse(wrong.get("isSuccess").asBoolean());
        assertEquals("Ошибка обращения к кассе", wrong.get("errorTitle").asText());
        assertEquals("Неверный логин или пароль", wrong.get("errorMessage").asText());

        // an expired token: the client authorizes again and the job goes through
        assertTrue(app.action("checkprinter/cashIncome", "{" + cashier("s3cret") + ",\"sum\":100}").get("isSuccess").asBoolean());
        // Every token the service has issued is marked expired, so the next request's token is
        // refused and has to be replaced.
        webKassa.expireTokens();
        assertTrue(app.action("checkprinter/cashIncome", "{" + cashier("s3cret") + ",\"sum\":100}").get("isSuccess").asBoolean());

        // more cash out than the drawer holds
        JsonNode out = app.action("checkprinter/cashOutcome", "{" + cashier("s3cret") + ",\"sum\":1000}");
        assertFalse(out.get("isSuccess").asBoolean());
        assertTrue(out.toString(), out.get("errorMessage").asText().contains("Недостаточно наличных"));

        // a shift over 24 hours old (error 11): the app closes it with a Z report and prints the check in a new one
        webKassa.shiftHours = -1;
        JsonNode late = app.action("checkprinter/printCheck", check("late-1", item("Tea", 50, 1), 50, 0));
        assertTrue(late.toString(), late.get("isSuccess").asBoolean());
        // The check is number 1 of the new shift, and the answer also carries the Z report that
        // closed the old shift, number 1.
        assertEquals(1, late.get("data").get("documentNumber").asInt());
        assertEquals(1, late.get("data").get("zReport").get("number").asInt());
    }
}
