/* Stand-in for the WebKassa (Kazakhstan) cloud cash register API that WebkassaKzClient calls at
 * https://kkm.webkassa.kz/api and https://devkkm.webkassa.kz/api: POST /Authorize, /MoneyOperation,
 * /XReport, /ZReport, /Check, /Ticket/PrintFormat, each answering the {Errors, Data} envelope.
 * It keeps real state per cash box: tokens it issued (an unknown token answers error 2, on which the
 * client authorizes again), the shift (opened by the first money operation or check, closed by the
 * Z report; older than shiftHours -> error 11), check numbers, cash in the drawer, the shift's and
 * the non-nullable totals, and every check by its external number (a repeated external number
 * answers the check already made; the print form lists what that check held). Served through
 * stubs.https.HttpsStandIn under "/api/". Error codes other than 2 and 11 are this stand-in's own. */
package stubs.webkassa;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.https.HttpsStandIn;

public class WebKassaStandIn implements HttpHandler {
    static final int ERR_LOGIN = 1, ERR_TOKEN = 2, ERR_REQUEST = 3, ERR_NO_CHECK = 4, ERR_NO_CASH = 5,
            ERR_PAYMENT = 6, ERR_SHIFT_CLOSED = 12, ERR_SHIFT_24H = 11;

    private final ObjectMapper mapper = new ObjectMapper();
    /** login -> password of the cashiers the service knows. */
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, CashBox> cashBoxes = new HashMap<>();
    /** Hours after which an open shift must be closed (error 11); -Dwebkassa.shiftHours=, default 24. */
    public volatile double shiftHours = Double.parseDouble(System.getProperty("webkassa.shiftHours", "24"));

    /** Where the service sent each electronic receipt: the customer's e-mail or phone given with a check. */
    public final List<String> receiptsSent = new CopyOnWriteArrayList<>();

    /** Cashiers from -Dwebkassa.users=login:password,... (default cashier@shop.example:secret). */
    public WebKassaStandIn() {
        for (String pair : System.getProperty("webkassa.users", "cashier@shop.example:secret").split(",")) {
            int k = pair.indexOf(':');
            if (k > 0) {
                users.put(pair.substring(0, k).trim(), pair.substring(k + 1));
            }
        }
    }

    public synchronized WebKassaStandIn user(String login, String password) {
        users.put(login, password);
        return this;
    }

    /** Forgets every token issued, as the service does when tokens expire. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    private static class Totals {
        int count;
        BigDecimal cash = BigDecimal.ZERO, card = BigDecimal.ZERO, mobile = BigDecimal.ZERO, other = BigDecimal.ZERO,
                discount = BigDecimal.ZERO, markup = BigDecimal.ZERO, taken = BigDecimal.ZERO, change = BigDecimal.ZERO,
                vat = BigDecimal.ZERO, total = BigDecimal.ZERO;
    }

    private static class CashBox {
        final String number;
        final String rn, sn, in;
        int shiftNumber, checkOrder, reportNumber, documentCount;
        Date shiftStart;
        BigDecimal cashInDrawer = BigDecimal.ZERO, put = BigDecimal.ZERO, take = BigDecimal.ZERO;
        Map<Integer, Totals> totals = new HashMap<>();
        /** non-nullable sums by operation type (2 sell, 3 return sell, 0 buy, 1 return buy) */
        Map<Integer, BigDecimal> nonNullable = new HashMap<>(), startNonNullable = new HashMap<>();
        Map<String, ObjectNode> checksByExternal = new LinkedHashMap<>();
        Map<String, ObjectNode> checkRequests = new HashMap<>();
        Map<String, ObjectNode> moneyByExternal = new HashMap<>();

        CashBox(String number) {
            this.number = number;
            // The registration, serial and identity numbers are made up from the hash of the cash
            // box's unique number, so one unique number always gets the same three values. The
            // real service reports the numbers the cash box was registered with.
            int h = Math.abs(number.hashCode());
            rn = String.format("%012d", h % 1000000000000L);
            sn = "SWK" + String.format("%08d", h % 100000000);
            in = String.format("%06d", h % 1000000);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = path.startsWith("/api") ? path.substring(4) : path;
        ObjectNode answer;
        try {
            JsonNode req = mapper.readTree(HttpsStandIn.body(ex));
            synchronized (this) {
                answer = envelope(null, dispatch(method, req == null ? mapper.createObjectNode() : req));
            }
        } catch (ServiceError e) {
            ObjectNode err = mapper.createObjectNode();
            err.put("Code", e.code);
            err.put("Text", e.getMessage());
            answer = envelope(err, null);
        }
        HttpsStandIn.send(ex, 200, "application/json", mapper.writeValueAsString(answer));
    }

    private ObjectNode envelope(ObjectNode error, JsonNode data) {
        ObjectNode env = mapper.createObjectNode();
        ArrayNode errors = env.putArray("Errors");
        if (error != null) {
            errors.add(error);
        }
        env.set("Data", data);
        return env;
    }

    static class ServiceError extends Exception {
        final int code;

        ServiceError(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    private JsonNode dispatch(String method, JsonNode req) throws ServiceError {
        if ("/Authorize".equals(method)) {
            String login = req.path("Login").asText(null);
            String password = req.path("Password").isNull() ? null : req.path("Password").asText(null);
            if (login == null || password == null || !password.equals(users.get(login))) {
                throw new ServiceError(ERR_LOGIN, "Неверный логин или пароль");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, login);
            ObjectNode data = mapper.createObjectNode();
            data.put("Token", token);
            return data;
        }
        String login = tokens.get(req.path("Token").asText(""));
        if (login == null) {
            throw new ServiceError(ERR_TOKEN, "Срок действия сессии истек");
        }
        String number = req.path("CashboxUniqueNumber").asText("");
        if (number.isEmpty()) {
            throw new ServiceError(ERR_REQUEST, "Не указан уникальный номер кассы");
        }
        CashBox box = cashBoxes.computeIfAbsent(number, CashBox::new);
        switch (method) {
            case "/MoneyOperation": return moneyOperation(box, req);
            case "/XReport": return report(box, false);
            case "/ZReport": return report(box, true);
            case "/Check": return check(box, req, login);
            case "/Ticket/PrintFormat": return printForm(box, req);
            default: throw new ServiceError(ERR_REQUEST, "Неизвестный метод " + method);
        }
    }

    private void openShiftIfClosed(CashBox box) throws ServiceError {
        if (box.shiftStart == null) {
            box.shiftStart = new Date();
            box.shiftNumber++;
            box.checkOrder = 0;
            box.documentCount = 0;
            box.put = BigDecimal.ZERO;
            box.take = BigDecimal.ZERO;
            box.totals.clear();
            box.startNonNullable = new HashMap<>(box.nonNullable);
        } else if (new Date().getTime() - box.shiftStart.getTime() > shiftHours * 3600_000) {
            throw new ServiceError(ERR_SHIFT_24H, "Продолжительность смены превысила 24 часа. Закройте смену (Z-отчет)");
        }
    }

    private JsonNode moneyOperation(CashBox box, JsonNode req) throws ServiceError {
        String external = req.path("ExternalCheckNumber").asText(null);
        if (external != null && box.moneyByExternal.containsKey(external)) {
            return box.moneyByExternal.get(external);
        }
        int type = req.path("OperationType").asInt(-1);
        BigDecimal sum = req.path("Sum").decimalValue();
        if ((type != 0 && type != 1) || sum.signum() <= 0) {
            throw new ServiceError(ERR_REQUEST, "Неверный тип операции или сумма");
        }
        if (type == 1 && sum.compareTo(box.cashInDrawer) > 0) {
            throw new ServiceError(ERR_NO_CASH, "Недостаточно наличных в кассе: " + money(box.cashInDrawer));
        }
        openShiftIfClosed(box);
        if (type == 0) {
            box.put = box.put.add(sum);
            box.cashInDrawer = box.cashInDrawer.add(sum);
        } else {
            box.take = box.take.add(sum);
            box.cashInDrawer = box.cashInDrawer.subtract(sum);
        }
        box.documentCount++;
        ObjectNode data = mapper.createObjectNode();
        data.put("Sum", box.cashInDrawer);
        data.put("OfflineMode", false);
        data.put("CashboxOfflineMode", false);
        data.put("DateTime", now());
        data.set("Cashbox", cashboxNode(box));
        if (external != null) {
            box.moneyByExternal.put(external, data);
        }
        return data;
    }

    private JsonNode check(CashBox box, JsonNode req, String login) throws ServiceError {
        String external = req.path("ExternalCheckNumber").asText(null);
        if (external == null || external.isEmpty()) {
            throw new ServiceError(ERR_REQUEST, "Не указан внешний номер чека");
        }
        if (box.checksByExternal.containsKey(external)) {
            return box.checksByExternal.get(external);
        }
        int type = req.path("OperationType").asInt(-1);
        if (type < 0 || type > 3) {
            throw new ServiceError(ERR_REQUEST, "Неверный тип операции: " + type);
        }
        if (!req.path("Positions").isArray() || req.path("Positions").size() == 0) {
            throw new ServiceError(ERR_REQUEST, "В чеке нет позиций");
        }
        BigDecimal total = BigDecimal.ZERO, discount = BigDecimal.ZERO, markup = BigDecimal.ZERO, vat = BigDecimal.ZERO;
        for (JsonNode p : req.path("Positions")) {
            BigDecimal d = p.path("Discount").decimalValue(), m = p.path("Markup").decimalValue();
            total = total.add(p.path("Price").decimalValue().multiply(p.path("Count").decimalValue()).subtract(d).add(m));
            discount = discount.add(d);
            markup = markup.add(m);
            vat = vat.add(p.path("Tax").decimalValue());
        }
        total = total.setScale(2, RoundingMode.HALF_UP);
        BigDecimal cash = BigDecimal.ZERO, nonCash = BigDecimal.ZERO;
        Totals byType = new Totals();
        for (JsonNode pay : req.path("Payments")) {
            BigDecimal s = pay.path("Sum").decimalValue();
            int pt = pay.path("PaymentType").asInt();
            if (pt == 0) { cash = cash.add(s); byType.cash = byType.cash.add(s); }
            else if (pt == 1) { nonCash = nonCash.add(s); byType.card = byType.card.add(s); }
            else if (pt == 4) { nonCash = nonCash.add(s); byType.mobile = byType.mobile.add(s); }
            else { nonCash = nonCash.add(s); byType.other = byType.other.add(s); }
        }
        BigDecimal paid = cash.add(nonCash);
        if (paid.compareTo(total) < 0) {
            throw new ServiceError(ERR_PAYMENT, "Сумма оплаты " + money(paid) + " меньше суммы чека " + money(total));
        }
        if (nonCash.compareTo(total) > 0) {
            throw new ServiceError(ERR_PAYMENT, "Безналичная оплата больше суммы чека");
        }
        BigDecimal change = paid.subtract(total);
        boolean cashOut = type == 0 || type == 3; // buy and return of a sale pay money out
        BigDecimal cashMove = cash.subtract(change);
        if (cashOut && cashMove.compareTo(box.cashInDrawer) > 0) {
            throw new ServiceError(ERR_NO_CASH, "Недостаточно наличных в кассе: " + money(box.cashInDrawer));
        }
        openShiftIfClosed(box);
        box.cashInDrawer = cashOut ? box.cashInDrawer.subtract(cashMove) : box.cashInDrawer.add(cashMove);
        Totals t = box.totals.computeIfAbsent(type, k -> new Totals());
        t.count++;
        t.cash = t.cash.add(byType.cash.subtract(change));
        t.card = t.card.add(byType.card);
        t.mobile = t.mobile.add(byType.mobile);
        t.other = t.other.add(byType.other);
        t.discount = t.discount.add(discount);
        t.markup = t.markup.add(markup);
        t.taken = t.taken.add(paid);
        t.change = t.change.add(change);
        t.vat = t.vat.add(vat);
        t.total = t.total.add(total);
        box.nonNullable.merge(type, total, BigDecimal::add);
        box.checkOrder++;
        box.documentCount++;

        ObjectNode data = mapper.createObjectNode();
        // The fiscal number is made here from a hash of the cash box, shift, check order and
        // external number. It is not a fiscal sign issued by a fiscal data operator.
        String fiscal = String.valueOf(Math.abs((box.number + ":" + box.shiftNumber + ":" + box.checkOrder + ":" + external).hashCode()) % 10_000_000_000L);
        data.put("CheckNumber", fiscal);
        data.put("ShiftNumber", box.shiftNumber);
        data.put("CheckOrderNumber", box.checkOrder);
        data.put("DateTime", now());
        data.put("EmployeeName", login);
        data.put("OfflineMode", false);
        data.put("CashboxOfflineMode", false);
        ObjectNode cb = data.putObject("Cashbox");
        cb.put("UniqueNumber", box.number);
        cb.put("RegistrationNumber", box.rn);
        cb.put("IdentityNumber", box.in);
        cb.put("Address", "stand-in");
        cb.set("Ofd", ofd());
        data.put("TicketUrl", "https://kkm.webkassa.kz/ticket?c=" + box.number + "&n=" + fiscal);
        data.put("TicketPrintUrl", "https://kkm.webkassa.kz/print?c=" + box.number + "&n=" + fiscal);
        for (String contact : new String[]{"CustomerEmail", "CustomerPhone"}) {
            if (req.hasNonNull(contact)) {
                receiptsSent.add(req.get(contact).asText());
            }
        }
        ObjectNode kept = req.deepCopy();
        kept.remove("Token");
        kept.put("Total", total);
        kept.put("Change", change);
        kept.put("VAT", vat);
        box.checkRequests.put(external, kept);
        box.checksByExternal.put(external, data);
        return data;
    }

    private JsonNode printForm(CashBox box, JsonNode req) throws ServiceError {
        String external = req.path("externalCheckNumber").asText("");
        ObjectNode check = box.checksByExternal.get(external);
        ObjectNode request = box.checkRequests.get(external);
        if (check == null) {
            throw new ServiceError(ERR_NO_CHECK, "Чек с внешним номером " + external + " не найден");
        }
        int width = req.path("paperKind").asInt(0) == 3 ? 32 : 42;
        List<String[]> lines = new ArrayList<>(); // {text, style, type}
        lines.add(new String[]{"ТОО \"Стенд\"", "1", "0"});
        lines.add(new String[]{"БИН " + box.in, "0", "0"});
        lines.add(new String[]{"ЗНМ " + box.sn + " РНМ " + box.rn, "0", "0"});
        if (req.path("IsDuplicate").asBoolean(false)) {
            lines.add(new String[]{"ДУБЛИКАТ", "1", "0"});
        }
        int type = request.path("OperationType").asInt();
        String[] names = {"ПОКУПКА", "ВОЗВРАТ ПОКУПКИ", "ПРОДАЖА", "ВОЗВРАТ ПРОДАЖИ"};
        lines.add(new String[]{names[type], "1", "0"});
        lines.add(new String[]{"Смена №" + check.path("ShiftNumber").asInt() + "  Чек №" + check.path("CheckOrderNumber").asInt(), "0", "0"});
        lines.add(new String[]{"Кассир " + check.path("EmployeeName").asText(), "0", "0"});
        lines.add(new String[]{dashes(width), "0", "0"});
        int n = 0;
        for (JsonNode p : request.path("Positions")) {
            BigDecimal count = p.path("Count").decimalValue(), price = p.path("Price").decimalValue();
            lines.add(new String[]{(++n) + ". " + p.path("PositionName").asText(), "0", "0"});
            lines.add(new String[]{twoColumn("  " + count.stripTrailingZeros().toPlainString() + " x " + money(price),
                    money(price.multiply(count)), width), "0", "0"});
            if (p.path("Discount").decimalValue().signum() > 0) {
                lines.add(new String[]{twoColumn("  Скидка", money(p.path("Discount").decimalValue()), width), "0", "0"});
            }
            if (p.path("Tax").decimalValue().signum() > 0) {
                lines.add(new String[]{twoColumn("  НДС " + p.path("TaxPercent").asInt() + "%", money(p.path("Tax").decimalValue()), width), "0", "0"});
            }
        }
        lines.add(new String[]{dashes(width), "0", "0"});
        lines.add(new String[]{twoColumn("ИТОГО:", money(request.path("Total").decimalValue()), width), "1", "0"});
        for (JsonNode pay : request.path("Payments")) {
            int pt = pay.path("PaymentType").asInt();
            String name = pt == 0 ? "Наличные" : pt == 1 ? "Банковская карта" : pt == 4 ? "Мобильный платеж" : "Оплата " + pt;
            lines.add(new String[]{twoColumn(name + ":", money(pay.path("Sum").decimalValue()), width), "0", "0"});
        }
        if (request.path("Change").decimalValue().signum() > 0) {
            lines.add(new String[]{twoColumn("Сдача:", money(request.path("Change").decimalValue()), width), "0", "0"});
        }
        if (request.path("VAT").decimalValue().signum() > 0) {
            lines.add(new String[]{twoColumn("в т.ч. НДС:", money(request.path("VAT").decimalValue()), width), "0", "0"});
        }
        lines.add(new String[]{"ФП " + check.path("CheckNumber").asText(), "0", "0"});
        lines.add(new String[]{check.path("DateTime").asText(), "0", "0"});
        lines.add(new String[]{"ОФД " + ofd().path("Name").asText(), "0", "3"});
        lines.add(new String[]{check.path("TicketUrl").asText(), "0", "2"});
        ObjectNode data = mapper.createObjectNode();
        ArrayNode arr = data.putArray("Lines");
        // sent in reverse order: the client sorts by Order
        for (int k = lines.size() - 1; k >= 0; k--) {
            ObjectNode l = arr.addObject();
            l.put("Order", k + 1);
            l.put("Value", lines.get(k)[0]);
            l.put("Style", Integer.parseInt(lines.get(k)[1]));
            l.put("Type", Integer.parseInt(lines.get(k)[2]));
        }
        return data;
    }

    private JsonNode report(CashBox box, boolean close) throws ServiceError {
        if (close && box.shiftStart == null) {
            throw new ServiceError(ERR_SHIFT_CLOSED, "Смена уже закрыта");
        }
        box.reportNumber++;
        ObjectNode d = mapper.createObjectNode();
        d.put("ReportNumber", box.reportNumber);
        d.put("CashboxIN", box.in);
        d.put("CashboxRN", box.rn);
        d.put("CashboxSN", box.sn);
        // The cashier code, taxpayer name and VAT flag are fixed values in every report. They do
        // not come from the logged-in cashier or from any registration.
        d.put("CashierCode", 1);
        d.put("TaxPayerName", "ТОО \"Стенд\"");
        d.put("TaxPayerIN", box.in);
        d.put("TaxPayerVAT", false);
        d.put("ShiftNumber", box.shiftStart != null ? box.shiftNumber : box.shiftNumber + 1);
        d.put("PutMoneySum", box.put);
        d.put("TakeMoneySum", box.take);
        d.put("SumInCashbox", box.cashInDrawer);
        d.set("Sell", summary(box.totals.get(2)));
        d.set("Buy", summary(box.totals.get(0)));
        d.set("ReturnSell", summary(box.totals.get(3)));
        d.set("ReturnBuy", summary(box.totals.get(1)));
        d.put("StartOn", box.shiftStart != null ? format(box.shiftStart) : now());
        d.put("ReportOn", now());
        if (close) {
            d.put("CloseOn", now());
        }
        d.put("DocumentCount", box.documentCount);
        // The control sum is a hash of the cash box number, shift, cash in the drawer and document
        // count, made up here rather than taken from a fiscal record.
        d.put("ControlSum", String.valueOf(Math.abs((box.number + box.shiftNumber + box.cashInDrawer.toPlainString()
                + box.documentCount).hashCode())));
        d.put("OfflineMode", false);
        d.put("CashboxOfflineMode", false);
        d.set("Ofd", ofd());
        d.set("StartNonNullable", nonNullable(box.shiftStart != null ? box.startNonNullable : box.nonNullable));
        d.set("EndNonNullable", nonNullable(box.nonNullable));
        if (close) {
            box.shiftStart = null; // cash stays in the drawer for the next shift
        }
        return d;
    }

    private ObjectNode summary(Totals t) {
        if (t == null) {
            t = new Totals();
        }
        ObjectNode s = mapper.createObjectNode();
        s.put("Count", t.count);
        s.put("TotalCount", t.total);
        s.put("Discount", t.discount);
        s.put("Markup", t.markup);
        s.put("VAT", t.vat);
        s.put("Change", t.change);
        s.put("Taken", t.taken);
        ArrayNode pays = s.putArray("PaymentsByTypesApiModel");
        BigDecimal[] sums = {t.cash, t.card, t.mobile, t.other};
        int[] types = {0, 1, 4, 2};
        for (int k = 0; k < sums.length; k++) {
            if (sums[k].signum() != 0) {
                ObjectNode p = pays.addObject();
                p.put("Sum", sums[k]);
                p.put("Type", types[k]);
            }
        }
        return s;
    }

    private ObjectNode nonNullable(Map<Integer, BigDecimal> m) {
        ObjectNode n = mapper.createObjectNode();
        n.put("Sell", m.getOrDefault(2, BigDecimal.ZERO));
        n.put("Buy", m.getOrDefault(0, BigDecimal.ZERO));
        n.put("ReturnSell", m.getOrDefault(3, BigDecimal.ZERO));
        n.put("ReturnBuy", m.getOrDefault(1, BigDecimal.ZERO));
        return n;
    }

    private ObjectNode cashboxNode(CashBox box) {
        ObjectNode cb = mapper.createObjectNode();
        cb.put("UniqueNumber", box.number);
        cb.put("RegistrationNumber", box.rn);
        cb.put("IdentityNumber", box.in);
        return cb;
    }

    private ObjectNode ofd() {
        ObjectNode o = mapper.createObjectNode();
        o.put("Code", 1);
        o.put("Name", "ОФД стенда");
        o.put("Host", "127.0.0.1");
        return o;
    }

    private static String now() {
        return format(new Date());
    }

    private static String format(Date d) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(d);
    }

    private static String money(BigDecimal v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static String dashes(int width) {
        return "-".repeat(width);
    }

    private static String twoColumn(String a, String b, int width) {
        int pad = Math.max(1, width - a.length() - b.length());
        return a + " ".repeat(pad) + b;
    }
}
