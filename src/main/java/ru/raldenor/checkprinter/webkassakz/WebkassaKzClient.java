/*
 * Wraps a cash register web API for one cashbox: every request goes through doRequest, which
 * stamps the cashbox number and a per-login token onto the request record and sends it through
 * RestService, retrying once with a fresh login when the first error has code 2. Tokens are cached
 * per login in two parallel maps and reused for up to a day. startShift chains an X report, a
 * corrective deposit or withdrawal and, when needed, a Z report to bring the cashbox to a target
 * sum. The remaining methods turn response objects into lists of text lines for printing, with
 * width capped at 48 characters.
 */
package ru.raldenor.checkprinter.webkassakz;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import ru.raldenor.checkprinter.webkassakz.record.AuthorizeRecord;
import ru.raldenor.checkprinter.webkassakz.record.AuthorizeResponse;
import ru.raldenor.checkprinter.webkassakz.record.CheckOperationRecord;
import ru.raldenor.checkprinter.webkassakz.record.CheckOperationResponse;
import ru.raldenor.checkprinter.webkassakz.record.MoneyOperationRecord;
import ru.raldenor.checkprinter.webkassakz.record.MoneyOperationResponse;
import ru.raldenor.checkprinter.webkassakz.record.NonNullableType;
import ru.raldenor.checkprinter.webkassakz.record.OperationRecord;
import ru.raldenor.checkprinter.webkassakz.record.OperationTypeSummaryApiModel;
import ru.raldenor.checkprinter.webkassakz.record.PaymentsByTypesApiModel;
import ru.raldenor.checkprinter.webkassakz.record.Result;
import ru.raldenor.checkprinter.webkassakz.record.TicketPrintFormatRecord;
import ru.raldenor.checkprinter.webkassakz.record.TicketPrintFormatResponse;
import ru.raldenor.checkprinter.webkassakz.record.ZReportResponse;

public class WebkassaKzClient {
    private RestService restService;
    /**
     * Token last issued for each login; it is written together with authUserToDate, so both maps
     * hold the same keys.
     */
    private Map<String, String> authUserToToken;
    /**
     * Time each login's token was fetched, checked against a one-day cutoff in authUser.
     */
    private Map<String, Date> authUserToDate;
    /**
     * Copied onto every outgoing operation record in doRequest.
     */
    private String cashboxUniqueNumber;

    /**
     * url and key go straight to RestService; the token caches start empty, so the first request
     * for any login triggers an authorization call.
     */
    public WebkassaKzClient(String url, String key, String cashboxUniqueNumber) {
        restService = new RestService(url, key);
        authUserToToken = new HashMap<>();
        authUserToDate = new HashMap<>();
        this.cashboxUniqueNumber = cashboxUniqueNumber;
    }

    /**
     * Sample run: one money operation of type 0 (the type fixSumInCashbox uses to add money) with
     * sum 1 and a random external number, authorized with the login set below.
     */
    public static void main(String[] args) throws Exception{
        WebkassaKzClient client = new WebkassaKzClient("https://devkkm.webkassa.kz/api", "YOUR-API-KEY", "YOUR-CASHBOX-NUMBER");
        AuthorizeRecord authorizeRecord = new AuthorizeRecord();
        authorizeRecord.Login = "cashier@shop.example";
        authorizeRecord.Password = "YOUR-PASSWORD";

        MoneyOperationRecord moneyOperationRecord = new MoneyOperationRecord();
        moneyOperationRecord.OperationType = 0;
        moneyOperationRecord.Sum = 1l;
        moneyOperationRecord.ExternalCheckNumber = UUID.randomUUID().toString();

        client.moneyOperation(authorizeRecord, moneyOperationRecord);
    }

    /**
     * Returns a two-element list of the correcting MoneyOperationResponse (null when the cashbox
     * already holds the target) and the Z report (null unless one had to be taken). Returns null
     * when getStartSum is false, the X report or its cash sum is null, or cashBoxSumToSet is null.
     */
    public List<Object> startShift(AuthorizeRecord authorizeRecord, String externalCheckNumber, Double cashBoxSumToSet, boolean getStartSum) throws IOException, WebkassaException {
        if (getStartSum) {
            // The X report supplies the current cash sum without closing the shift.
            ZReportResponse xReport = this.reportX(authorizeRecord);
            if (xReport != null && xReport.SumInCashbox != null && cashBoxSumToSet != null) {
                try {
                    return Arrays.<Object>asList(this.fixSumInCashbox(authorizeRecord, cashBoxSumToSet, xReport.SumInCashbox, externalCheckNumber), null);
                } catch (WebkassaException wke) {
                    // code 11: the shift has to be closed with a Z report before the sum can be fixed
                    if (wke.errorList != null && wke.errorList.size() > 0 && wke.errorList.get(0).Code == 11) {
                        // The correction is then computed from the Z report's cash sum, reusing
                        // the same externalCheckNumber; a failure on this second attempt
                        // propagates.
                        ZReportResponse zReport = this.reportZ(authorizeRecord);
                        return Arrays.<Object>asList(this.fixSumInCashbox(authorizeRecord, cashBoxSumToSet, zReport.SumInCashbox, externalCheckNumber), zReport);
                    } else {
                        // Any other error, including one with a null or empty error list, goes to
                        // the caller.
                        throw wke;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Issues whichever money operation moves cashBoxSum to cashBoxSumToSet: target 5000 with 3200
     * present gives type 0 with Sum roundTo(1800); target 3000 with 3200 present gives type 1 with
     * Sum roundTo(200). Equal sums send nothing and return null. Both arguments are unboxed, so
     * they must be non-null.
     */
    private MoneyOperationResponse fixSumInCashbox(AuthorizeRecord authorizeRecord, Double cashBoxSumToSet, Double cashBoxSum, String externalCheckNumber) throws IOException, WebkassaException {
        if (cashBoxSumToSet > cashBoxSum) {
            MoneyOperationRecord moneyOperationRecord = new MoneyOperationRecord();
            moneyOperationRecord.OperationType = 0;
            // The difference is always larger minus smaller, so Sum is positive in both branches
            // and the operation type carries the direction.
            moneyOperationRecord.Sum = Utils.roundTo(cashBoxSumToSet - cashBoxSum);
            moneyOperationRecord.ExternalCheckNumber = externalCheckNumber;
            return this.moneyOperation(authorizeRecord, moneyOperationRecord);
        } else if (cashBoxSumToSet < cashBoxSum) {
            MoneyOperationRecord moneyOperationRecord = new MoneyOperationRecord();
            moneyOperationRecord.OperationType = 1;
            moneyOperationRecord.Sum = Utils.roundTo(cashBoxSum - cashBoxSumToSet);
            moneyOperationRecord.ExternalCheckNumber = externalCheckNumber;
            return this.moneyOperation(authorizeRecord, moneyOperationRecord);
        }
        return null;
    }

    /**
     * The public request methods differ only in endpoint path, request record and response type in
     * the TypeReference; all share doRequest's token handling and retry.
     */
    public MoneyOperationResponse moneyOperation(AuthorizeRecord authorizeRecord, MoneyOperationRecord moneyOperationRecord) throws IOException, WebkassaException {
        return this.<MoneyOperationResponse>doRequest("/MoneyOperation", authorizeRecord, moneyOperationRecord,
                new TypeReference<Result<MoneyOperationResponse>>() {
                });
    }

    public ZReportResponse reportX(AuthorizeRecord authorizeRecord) throws IOException, WebkassaException {
        // X and Z reports send an empty OperationRecord, which doRequest fills with just the
        // cashbox number and token.
        return this.<ZReportResponse>doRequest("/XReport", authorizeRecord, new OperationRecord(),
                new TypeReference<Result<ZReportResponse>>() {
                });
    }

    public ZReportResponse reportZ(AuthorizeRecord authorizeRecord) throws IOException, WebkassaException {
        return this.<ZReportResponse>doRequest("/ZReport", authorizeRecord, new OperationRecord(),
                new TypeReference<Result<ZReportResponse>>() {
                });
    }

    public CheckOperationResponse doCheck(AuthorizeRecord authorizeRecord, CheckOperationRecord checkOperationRecord) throws IOException, WebkassaException {
        return this.<CheckOperationResponse>doRequest("/Check", authorizeRecord, checkOperationRecord,
                new TypeReference<Result<CheckOperationResponse>>() {
                });
    }

    public TicketPrintFormatResponse getPrintForm(AuthorizeRecord authorizeRecord, TicketPrintFormatRecord ticketPrintFormatRecord) throws IOException, WebkassaException {
        return this.<TicketPrintFormatResponse>doRequest("/Ticket/PrintFormat", authorizeRecord, ticketPrintFormatRecord,
                new TypeReference<Result<TicketPrintFormatResponse>>() {
                });
    }

    /**
     * Mutates the caller's record: CashboxUniqueNumber and Token are overwritten before sending,
     * so any values already set there are replaced. makeRequest returns the T inside the Result
     * type directly.
     */
    private <T> T doRequest(String url, AuthorizeRecord auth, OperationRecord operationRecord, TypeReference<Result<T>> tRef) throws IOException, WebkassaException {
        operationRecord.CashboxUniqueNumber = cashboxUniqueNumber;
        operationRecord.Token = this.authUser(auth, false);
        try {
            return restService.makeRequest(url, operationRecord, tRef);
        } catch (WebkassaException wke) {
            // code 2: token expired, authorize again and retry once
            if (wke.errorList != null && wke.errorList.size() > 0 && wke.errorList.get(0).Code == 2) {
                // force=true bypasses the cache so a new token is fetched; the retry happens at
                // most once and its failure propagates.
                operationRecord.Token = this.authUser(auth, true);
                return restService.makeRequest(url, operationRecord, tRef);
            } else {
                throw wke;
            }
        }
    }

    private String authUser(AuthorizeRecord authorizeRecord, boolean force) throws IOException, WebkassaException {
        String result = null;
        // Minus 1440 minutes is one day back, so a cached token is reused only if it was fetched
        // within the last 24 hours.
        Date cutoff = Utils.addMinutesToDate(new Date(), -1440);
        // A cache hit needs force off, a stored time newer than the cutoff and a stored token;
        // failing any of these logs in again.
        if (!force
                && authUserToDate.containsKey(authorizeRecord.Login)
                && authUserToDate.get(authorizeRecord.Login).after(cutoff)
                && authUserToToken.containsKey(authorizeRecord.Login)) {
            result = this.authUserToToken.get(authorizeRecord.Login);
        } else {
            // A separate record carrying only login and password is sent, so no other fields of
            // the caller's record reach the authorize endpoint.
            AuthorizeRecord loginRequest = new AuthorizeRecord();
            loginRequest.Login = authorizeRecord.Login;
            loginRequest.Password = authorizeRecord.Password;
            AuthorizeResponse authorizeResponse = restService.makeRequest("/Authorize", loginRequest,
                    new TypeReference<Result<AuthorizeResponse>>() {
                    });
            // Both maps are updated together, replacing any earlier entry for this login, so later
            // calls reuse this token until it ages out or is forced.
            authUserToToken.put(authorizeRecord.Login, authorizeResponse.Token);
            authUserToDate.put(authorizeRecord.Login, new Date());
            result = authorizeResponse.Token;
        }
        return result;
    }

    /**
     * Builds the lines of a cash-in or cash-out slip: date and time, an optional startSum line
     * under the caller's header, the cash sum, and an offline notice. Values here are joined as
     * plain strings, not passed through formatSum.
     */
    public List<String> buildMoneyOperationReport(MoneyOperationResponse moneyOperationResponse, String header, Long startSum, Integer width) {
        // Width is capped at 48 but never raised, so a narrower width is kept as given.
        if (width > 48) {
            width = 48;
        }
        List<String> result = new ArrayList<>();
        result.add(StringUtils.twoColumn("Дата/время", "" + moneyOperationResponse.DateTime, width));
        if (startSum != null) {
            result.add(StringUtils.twoColumn(header, "" + startSum, width));
        }
        result.add(StringUtils.twoColumn("НАЛИЧНЫХ В КАССЕ", "" + moneyOperationResponse.Sum, width));
        // Boolean.TRUE.equals treats a null flag as false.
        if (Boolean.TRUE.equals(moneyOperationResponse.OfflineMode)) {
            result.add("Чек сформирован в автономном режиме");
        }
        return result;
    }

    /**
     * Lays out an X or Z report, with title choosing which, from top to bottom: taxpayer header,
     * document and shift data, opening non-resettable totals, one section per operation type
     * present, cash movements, closing totals and register identifiers.
     */
    public List<String> buildXZReport(ZReportResponse reportResponse, String title, int width) {
        if (width > 48) {
            width = 48;
        }
        List<String> result = new ArrayList<>();
        result.add(reportResponse.TaxPayerName);
        result.add("ИИН " + reportResponse.TaxPayerIN);
        result.add(StringUtils.generate('-', width));
        result.add(title);
        result.add(StringUtils.twoColumn("Документ №" + reportResponse.ReportNumber, "Код кассира " + reportResponse.CashierCode, width));
        result.add("Смена №" + reportResponse.ShiftNumber);
        result.add(reportResponse.StartOn + " - " + reportResponse.ReportOn);
        result.add("НЕОБНУЛЯЕМАЯ СУММА НА НАЧАЛО СМЕНЫ");
        // A missing block skips only its rows; the heading line above is still printed.
        if (reportResponse.StartNonNullable != null) {
            result.addAll(this.buildNotNullableReport(reportResponse.StartNonNullable, width));
        }
        result.add(StringUtils.appendSpace("Количество        Сумма", ' ', width, true));

        // Each operation-type section appears only when the response carries that block.
        if (reportResponse.Sell != null) {
            result.addAll(this.buildTypeSummaryReport(reportResponse.Sell, "ПРОДАЖА", width));
        }
        if (reportResponse.Buy != null) {
            result.addAll(this.buildTypeSummaryReport(reportResponse.Buy, "ПОКУПКА", width));
        }
        if (reportResponse.ReturnSell != null) {
            result.addAll(this.buildTypeSummaryReport(reportResponse.ReturnSell, "ВОЗВРАТ ПРОДАЖИ", width));
        }
        if (reportResponse.ReturnBuy != null) {
            result.addAll(this.buildTypeSummaryReport(reportResponse.ReturnBuy, "ВОЗВРАТ ПОКУПКИ", width));
        }
        // formatSum turns null into 0, so these three rows always appear, showing 0,00 when the
        // data is absent.
        result.add(StringUtils.twoColumn("Внесения", formatSum(reportResponse.PutMoneySum), width));
        result.add(StringUtils.twoColumn("Изъятия", formatSum(reportResponse.TakeMoneySum), width));
        result.add(StringUtils.twoColumn("НАЛИЧНЫХ В КАССЕ", formatSum(reportResponse.SumInCashbox), width));
        result.add("НЕОБНУЛЯЕМАЯ СУММА НА КОНЕЦ СМЕНЫ");
        if (reportResponse.EndNonNullable != null) {
            result.addAll(this.buildNotNullableReport(reportResponse.EndNonNullable, width));
        }
        result.add(StringUtils.twoColumn("Контрольное значение", reportResponse.ControlSum, width));
        result.add("Количество документов сформированных за смену: " + reportResponse.DocumentCount);
        result.add("Сформировано оператором фискальных данных: " + reportResponse.Ofd.Name);

        if (Boolean.TRUE.equals(reportResponse.OfflineMode)) {
            result.add("Чек сформирован в автономном режиме");
        }
        result.add(StringUtils.generate('-', width));
        result.add("ИНК ОФД: " + reportResponse.CashboxIN);
        result.add("Код ККМ КГД (РНМ): " + reportResponse.CashboxRN);
        result.add("ЗНМ: " + reportResponse.CashboxSN);
        result.add(StringUtils.generate('-', width));
        result.add("*** Конец отчета ***");
        return result;
    }


    /**
     * Prints one operation-type block: a three-column line with title, count and the total over
     * all payments, one line per payment, then optional lines for positive discount, markup,
     * taken, change and VAT.
     */
    private List<String> buildTypeSummaryReport(OperationTypeSummaryApiModel summaryApiModel, String title, int width) {
        // The total is accumulated in BigDecimal from each payment's Sum; payments of 100.5 and
        // 49.5 give 150, printed as 150,00.
        BigDecimal sum = new BigDecimal(0);
        for (PaymentsByTypesApiModel paymentsByTypesApiModel : summaryApiModel.PaymentsByTypesApiModel) {
            sum = sum.add(new BigDecimal(paymentsByTypesApiModel.Sum));
        }
        List<String> result = new ArrayList<>();
        result.addAll(StringUtils.threeColumn(title, summaryApiModel.Count + "", formatSum(sum.doubleValue()), width));
        for (PaymentsByTypesApiModel paymentsByTypesApiModel : summaryApiModel.PaymentsByTypesApiModel) {
            // Payment types 0, 1 and 4 get their own labels; every other code shares one generic
            // label, so an unmapped type still prints its amount.
            if (paymentsByTypesApiModel.Type == 0) {
                result.add(StringUtils.twoColumn(" Наличные", formatSum(paymentsByTypesApiModel.Sum), width));
            } else if (paymentsByTypesApiModel.Type == 1) {
                result.add(StringUtils.twoColumn(" Банковская карта", formatSum(paymentsByTypesApiModel.Sum), width));
            } else if (paymentsByTypesApiModel.Type == 4) {
                result.add(StringUtils.twoColumn(" Мобильный", formatSum(paymentsByTypesApiModel.Sum), width));
            } else {
                result.add(StringUtils.twoColumn(" Неизвестный тип", formatSum(paymentsByTypesApiModel.Sum), width));
            }
        }
        // A null or non-positive amount prints no line for that item.
        if (summaryApiModel.Discount != null && summaryApiModel.Discount > 0) {
            result.add(StringUtils.twoColumn(" Скидки", formatSum(summaryApiModel.Discount), width));
        }
        if (summaryApiModel.Markup != null && summaryApiModel.Markup > 0) {
            result.add(StringUtils.twoColumn(" Наценки", formatSum(summaryApiModel.Markup), width));
        }
        if (summaryApiModel.Taken != null && summaryApiModel.Taken > 0) {
            result.add(StringUtils.twoColumn(" Получено", formatSum(summaryApiModel.Taken), width));
        }
        if (summaryApiModel.Change != null && summaryApiModel.Change > 0) {
            result.add(StringUtils.twoColumn(" Сдачи", formatSum(summaryApiModel.Change), width));
        }
        if (summaryApiModel.VAT != null && summaryApiModel.VAT > 0) {
            result.add(StringUtils.twoColumn(" НДС", formatSum(summaryApiModel.VAT), width));
        }
        return result;
    }

    /**
     * Four fixed rows from the non-resettable totals; a null field prints as 0,00 through
     * formatSum.
     */
    private List<String> buildNotNullableReport(NonNullableType notNullableType, int width) {
        List<String> result = new ArrayList<>();
        result.add(StringUtils.twoColumn(" Продаж", formatSum(notNullableType.Sell), width));
        result.add(StringUtils.twoColumn(" Покупок", formatSum(notNullableType.Buy), width));
        result.add(StringUtils.twoColumn(" Возвратов продаж", formatSum(notNullableType.ReturnSell), width));
        result.add(StringUtils.twoColumn(" Возвратов покупок", formatSum(notNullableType.ReturnBuy), width));
        return result;
    }

    /**
     * The Russian locale groups thousands and uses a comma as decimal separator with two decimals,
     * so 1234.5 becomes 1 234,50 with the locale's grouping character; null counts as 0.
     */
    private String formatSum(Double sum) {
        if (sum == null) {
            sum = 0d;
        }
        return String.format(new Locale("ru", "RU"), "%,.2f", sum);
    }
}
