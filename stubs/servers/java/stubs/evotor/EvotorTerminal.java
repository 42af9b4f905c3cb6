/* Stand-in for the Evotor terminal's own app (the connector that EvotorCheckPrinter and
 * EvotorWithBankCheckPrinter hand their commands to): polls the running app's HTTP API
 * (POST /device/action/ queue/getNextCommand with data "EVOTOR"), writes out what each command asks it
 * to print (stdout and a list tests can read), and answers queue/completeCommand with an
 * EvotorActionResult it works out from the request: fiscal checks get a document number, fiscal sign
 * and their totals (declined when the payments do not cover the check), the Z report sums the checks
 * since the last one and closes the session, text and pre-checks report the lines printed. */
package stubs.evotor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Usage: {@code java stubs.evotor.EvotorTerminal [appUrl]} (or -Dapp.url=, default
 * http://127.0.0.1:4800), -Dpoll.ms= (default 300). In tests: {@code EvotorTerminal.start(url, 100)},
 * {@link #printed()}, {@link #close()}.
 */
public class EvotorTerminal implements Closeable {
    private final ObjectMapper mapper = new ObjectMapper();
    private final String appUrl;
    private final long pollMs;
    private final List<String> printed = new ArrayList<>();
    private volatile boolean running = true;
    private final Thread thread;

    // fiscal memory of the terminal
    private long documentNumber, sessionNumber = 1;
    private long sellCount, returnCount;
    private BigDecimal sellCash = BigDecimal.ZERO, sellCard = BigDecimal.ZERO, returnCash = BigDecimal.ZERO, returnCard = BigDecimal.ZERO;

    private EvotorTerminal(String appUrl, long pollMs) {
        this.appUrl = appUrl.replaceAll("/+$", "");
        this.pollMs = pollMs;
        thread = new Thread(this::loop, "evotor-terminal");
        thread.setDaemon(true);
        thread.start();
    }

    public static EvotorTerminal start(String appUrl, long pollMs) {
        return new EvotorTerminal(appUrl, pollMs);
    }

    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : System.getProperty("app.url", "http://127.0.0.1:4800");
        EvotorTerminal t = start(url, Long.parseLong(System.getProperty("poll.ms", "300")));
        System.out.println("Evotor terminal stand-in polling " + url);
        t.thread.join();
    }

    /** Every document printed so far (one string per command), oldest first. */
    public synchronized List<String> printed() {
        return new ArrayList<>(printed);
    }

    @Override
    public void close() {
        running = false;
        thread.interrupt();
        try {
            thread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void loop() {
        while (running) {
            try {
                ObjectNode ask = mapper.createObjectNode();
                ask.put("action", "queue/getNextCommand");
                ask.put("data", "EVOTOR");
                JsonNode command = post(ask).path("data");
                String guid = command.path("guid").asText(null);
                if (guid != null && !"OK".equals(command.path("action").asText())) {
                    ObjectNode result = execute(command.path("action").asText(), command.path("request").asText(null));
                    ObjectNode done = mapper.createObjectNode();
                    done.put("action", "queue/completeCommand");
                    done.put("commandGuid", guid);
                    done.put("data", mapper.writeValueAsString(result));
                    post(done);
                    continue;
                }
            } catch (IOException e) {
                // the app is not up (yet): try again on the next poll
            }
            try {
                Thread.sleep(pollMs);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private JsonNode post(ObjectNode body) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(appUrl + "/device/action/").openConnection();
        con.setConnectTimeout(5000);
        con.setReadTimeout(15000);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream os = con.getOutputStream()) {
            os.write(mapper.writeValueAsBytes(body));
        }
        try (InputStream in = con.getInputStream()) {
            return mapper.readTree(in);
        }
    }

    /** Carries out one command; returns the EvotorActionResult {isSuccess, error, data}. */
    synchronized ObjectNode execute(String action, String requestJson) throws IOException {
        JsonNode req = requestJson == null ? mapper.createObjectNode() : mapper.readTree(requestJson);
        ObjectNode result = mapper.createObjectNode();
        ObjectNode data = mapper.createObjectNode();
        List<String> doc = new ArrayList<>();
        switch (action) {
            case "printFiscalCheck":
            case "printReturnFiscalCheck": {
                boolean isReturn = action.startsWith("printReturn");
                BigDecimal total = BigDecimal.ZERO;
                doc.add(isReturn ? "ВОЗВРАТ ПРИХОДА" : "КАССОВЫЙ ЧЕК ПРИХОД");
                for (JsonNode person : req.path("personList")) {
                    for (JsonNode item : person.path("itemList")) {
                        BigDecimal qty = item.path("quantity").decimalValue();
                        BigDecimal price = item.path("priceWithDiscount").decimalValue();
                        BigDecimal sum = qty.multiply(price).setScale(2, RoundingMode.HALF_UP);
                        total = total.add(sum);
                        doc.add(item.path("name").asText() + "  " + qty.stripTrailingZeros().toPlainString() + " x " + money(price) + " = " + money(sum));
                    }
                }
                BigDecimal cash = req.path("paymentMoneyValue").decimalValue();
                BigDecimal card = req.path("paymentElectronicallyValue").decimalValue();
                if (cash.add(card).compareTo(total) < 0) {
                    result.put("isSuccess", false);
                    result.put("error", "Сумма оплаты " + money(cash.add(card)) + " меньше суммы чека " + money(total));
                    return result;
                }
                if (card.compareTo(total) > 0) {
                    result.put("isSuccess", false);
                    result.put("error", "Безналичная оплата больше суммы чека");
                    return result;
                }
                BigDecimal change = cash.add(card).subtract(total);
                BigDecimal cashNet = cash.subtract(change);
                documentNumber++;
                if (isReturn) {
                    returnCount++;
                    returnCash = returnCash.add(cashNet);
                    returnCard = returnCard.add(card);
                } else {
                    sellCount++;
                    sellCash = sellCash.add(cashNet);
                    sellCard = sellCard.add(card);
                }
                // The fiscal sign is only the absolute hash code of the session number, document
                // number and total, so the same three values always give the same sign, for
                // example after a restart; a real fiscal sign is computed by the fiscal storage
                // with its own key.
                String fiscalSign = String.valueOf(Math.abs((sessionNumber + ":" + documentNumber + ":" + total).hashCode()));
                doc.add("ИТОГ " + money(total));
                if (cash.signum() > 0) doc.add("НАЛИЧНЫМИ " + money(cash));
                if (card.signum() > 0) doc.add("БЕЗНАЛИЧНЫМИ " + money(card));
                if (change.signum() > 0) doc.add("СДАЧА " + money(change));
                doc.add("ФД " + documentNumber + " ФП " + fiscalSign);
                data.put("documentNumber", documentNumber);
                data.put("fiscalSign", fiscalSign);
                data.put("checkType", isReturn ? "PAYBACK" : "SELL");
                data.put("receiptSum", total);
                data.put("change", change);
                data.put("sessionNumber", sessionNumber);
                data.put("dateTime", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()));
                break;
            }
            case "printPreCheck": {
                doc.add("СЧЕТ (ПРЕДЧЕК)");
                BigDecimal total = BigDecimal.ZERO;
                for (JsonNode person : req.path("personList")) {
                    for (JsonNode item : person.path("itemList")) {
                        BigDecimal sum = item.path("quantity").decimalValue().multiply(item.path("priceWithDiscount").decimalValue());
                        total = total.add(sum);
                        doc.add(item.path("name").asText() + "  " + money(sum));
                    }
                }
                doc.add("ИТОГО " + money(total));
                data.put("lineCount", doc.size());
                data.put("total", total);
                break;
            }
            case "printText": {
                for (JsonNode line : req.path("lineList")) {
                    doc.add(line.asText());
                }
                data.put("lineCount", doc.size());
                break;
            }
            case "reportZ": {
                documentNumber++;
                doc.add("ОТЧЕТ О ЗАКРЫТИИ СМЕНЫ " + sessionNumber);
                doc.add("ЧЕКОВ ПРИХОДА " + sellCount + ": НАЛ " + money(sellCash) + " БЕЗНАЛ " + money(sellCard));
                doc.add("ЧЕКОВ ВОЗВРАТА " + returnCount + ": НАЛ " + money(returnCash) + " БЕЗНАЛ " + money(returnCard));
                data.put("number", sessionNumber);
                data.put("sellReceiptCount", sellCount);
                data.put("sellCashValue", sellCash);
                data.put("sellElectronicallyValue", sellCard);
                data.put("sellReturnReceiptCount", returnCount);
                data.put("sellReturnCashValue", returnCash);
                data.put("sellReturnElectronicallyValue", returnCard);
                sessionNumber++;
                sellCount = returnCount = 0;
                sellCash = sellCard = returnCash = returnCard = BigDecimal.ZERO;
                break;
            }
            case "sendLogToServer":
                data.put("sent", true);
                break;
            default:
                result.put("isSuccess", false);
                result.put("error", "Неизвестная команда: " + action);
                return result;
        }
        if (!doc.isEmpty()) {
            String text = String.join("\n", doc);
            printed.add(text);
            System.out.println("--- Evotor printed (" + action + ") ---\n" + text);
        }
        result.put("isSuccess", true);
        result.set("data", data);
        return result;
    }

    private static String money(BigDecimal v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
