/*
 * Runs fiscal cash operations through a WebkassaKzClient and prints all paper output on a separate
 * service printer found by number. Each command that talks to the service builds an
 * AuthorizeRecord from the employee's register login and decoded password, calls the client, and
 * turns the returned report or print form into TextLineRecords for that printer. Sales and returns
 * share one path: any seller pinpad slip is printed first, then the fiscal operation is sent, and
 * then the service's print form is fetched and printed with header and footer. When the service
 * answers error code 11, a Z-report is taken and the check is retried once. Client failures become
 * ClientException: I/O errors keep their message, and service errors are merged by
 * processException.
 */
package ru.raldenor.client.android.v3.checkprinter.device;

import android.content.Context;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import ru.raldenor.checkprinter.webkassakz.WebkassaException;
import ru.raldenor.checkprinter.webkassakz.WebkassaKzClient;
import ru.raldenor.checkprinter.webkassakz.record.AuthorizeRecord;
import ru.raldenor.checkprinter.webkassakz.record.CheckOperationRecord;
import ru.raldenor.checkprinter.webkassakz.record.CheckOperationResponse;
import ru.raldenor.checkprinter.webkassakz.record.MoneyOperationRecord;
import ru.raldenor.checkprinter.webkassakz.record.MoneyOperationResponse;
import ru.raldenor.checkprinter.webkassakz.record.PaymentsByTypesApiModel;
import ru.raldenor.checkprinter.webkassakz.record.PaymentsTypeRecord;
import ru.raldenor.checkprinter.webkassakz.record.PositionsTypeRecord;
import ru.raldenor.checkprinter.webkassakz.record.ResultError;
import ru.raldenor.checkprinter.webkassakz.record.TicketLineRecord;
import ru.raldenor.checkprinter.webkassakz.record.TicketPrintFormatRecord;
import ru.raldenor.checkprinter.webkassakz.record.ZReportResponse;
import ru.raldenor.client.android.v3.checkprinter.record.CashChangeRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckItemRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPersonRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPrinterCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPrinterSupportRecord;
import ru.raldenor.client.android.v3.checkprinter.record.PrintRecord;
import ru.raldenor.client.android.v3.checkprinter.record.ReportCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.ResponsePrintCheck;
import ru.raldenor.client.android.v3.checkprinter.record.ZReportRecord;
import ru.raldenor.client.android.v3.kitchenprinter.device.AbstractKitchenPrinter;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.config.DeviceSettingsRecord;
import ru.raldenor.client.android.v3.record.print.QRRecord;
import ru.raldenor.client.android.v3.record.print.TextLineAlign;
import ru.raldenor.client.android.v3.record.print.TextLineRecord;
import ru.raldenor.client.android.v3.record.print.TextLineWeight;
import ru.raldenor.client.android.v3.services.CommandQueue;
import ru.raldenor.client.android.v3.utils.StringUtils;
import ru.raldenor.client.android.v3.utils.Utils;

public class WebKassaKZCheckPrinter extends AbstractCheckPrinter {

    /**
     * Endpoint, key and cash box used only when the configured cash box equals the test marker
     * checked in the constructor; mainUrl and apiKey serve any other cash box, together with its
     * own configured number.
     */
    private String testMainUrl = "https://devkkm.webkassa.kz/api";
    private String testApiKey = "<TEST_API_KEY>";
    private String testCashBox = "SWK00033100";
    private String mainUrl = "https://kkm.webkassa.kz/api";
    private String apiKey = "<API_KEY>";


    /**
     * Built once in the constructor and shared by all service calls; credentials are not held here
     * but passed with each call as an AuthorizeRecord.
     */
    private WebkassaKzClient client;

    /**
     * Raw "vat" config value; only "VAT12" and "NO" are understood by getTaxPercent and
     * getTaxType.
     */
    private String vatStr;

    /**
     * Number of the service printer that receives all output; getServicePrinter looks it up on
     * each print.
     */
    private String printerNum;


    public WebKassaKZCheckPrinter(Context androidContext, DeviceSettingsRecord printerSettings, CommandQueue commandQueue) {
        super(androidContext, printerSettings, commandQueue);

        // The cash box number decides both the endpoint and the key, so a wrong value here sends
        // fiscal documents to the other environment.
        String cashBox = printerSettings.config.get("cashBox");

        if ("TEST33100".equals(cashBox)) {
            client = new WebkassaKzClient(testMainUrl, testApiKey, testCashBox);
        } else {
            client = new WebkassaKzClient(mainUrl, apiKey, cashBox);
        }

        // Not checked here; an unknown value only fails later, when a check position is built.
        vatStr = printerSettings.config.get("vat");

        printerNum = printerSettings.config.get("printerNum");
        // Without a "printerNum" setting, service printer "1" is used.
        if (printerNum == null) {
            printerNum = "1";
        }
    }


    /**
     * поддерживаемые операции
     */
    @Override
    public CheckPrinterSupportRecord getSupportRecord() {
        // The caller reads these flags to decide which commands to offer; X and Z reports, cash in
        // and out, and copy by guid are enabled, while copy of the last document and connection
        // check are not.
        CheckPrinterSupportRecord rec = new CheckPrinterSupportRecord();
        rec.openSession = true;
        rec.cashIncome = true;
        rec.cashOutcome = true;
        rec.checkConnection = false;
        rec.reportX = true;
        rec.reportZ = true;
        rec.copyLastDoc = false;
        rec.copyDocByGuid = true;
        rec.lineWidth = 32;
        rec.needUserDataFroCheck = true;
        rec.canSendElectroCheck = true;
        return rec;
    }


    /**
     * открытие смены с внесением
     */
    @Override
    public ZReportRecord startShift(CashChangeRecord info) throws ClientException {
        // Only a positive sum contacts the service; with a null or zero sum nothing is sent and
        // null is returned.
        if (info.sum != null && info.sum > 0) {
            try {
                // The caller's checkGuid is reused when present so the service sees the same
                // external number for the same command; otherwise a fresh random UUID is used.
                String externalCheckNumber = info.checkGuid != null ? info.checkGuid : UUID.randomUUID().toString();
                List<Object> resp = client.startShift(getAuthorizeRecord(info), externalCheckNumber, info.sum, true);

                // Index 1 holds a Z-report response and index 0 a money operation response, and
                // either may be null. When a Z-report is present it is printed and returned, and
                // the deposit slip is not printed in that case.
                if (resp.size() > 1 && resp.get(1) != null) {
                    //Z-отчет
                    ZReportResponse zReportResponse = (ZReportResponse) resp.get(1);
                    List<TextLineRecord> lines = buildXZReport(zReportResponse, "СМЕННЫЙ Z-ОТЧЕТ", getServicePrinter().getSupportRecord().lineWidth);
                    printLines(lines);
                    return getZReportRecord(zReportResponse);
                } else if (resp.size() > 0 && resp.get(0) != null) {
                    //внесение денег в кассу
                    MoneyOperationResponse moneyOperationResponse = (MoneyOperationResponse) resp.get(0);
                    // No sum is passed here, unlike cashIncome, which passes the rounded sum it
                    // sent.
                    List<TextLineRecord> lines = buildMoneyOperationReport(moneyOperationResponse, "ВНЕСЕНИЕ", null, getServicePrinter().getSupportRecord().lineWidth);
                    printLines(lines);
                }

            } catch (IOException ioe) {
                // I/O failures reach the user with a null code and the exception message as
                // detail, the same mapping used by the other service commands.
                throw new ClientException(null, "Ошибка обращения к кассе", ioe.getMessage());
            } catch (WebkassaException cE) {
                throw processException(cE);
            }
        }
        return null;
    }

    /**
     * внесение нал
     */
    @Override
    public void cashIncome(CashChangeRecord info) throws ClientException {
        try {
            MoneyOperationRecord mp = new MoneyOperationRecord();
            // OperationType 0 is the deposit; cashOutcome sends 1 and otherwise builds the record
            // the same way.
            mp.OperationType = 0;
            // The amount is rounded with Utils.roundTo and widened to long; that same value is
            // sent and printed on the slip.
            mp.Sum = Utils.roundTo(info.sum) * 1L;
            // Same external number rule as startShift: the caller's guid, else a random UUID.
            mp.ExternalCheckNumber = (info.checkGuid != null ? info.checkGuid : UUID.randomUUID().toString());

            MoneyOperationResponse response = client.moneyOperation(getAuthorizeRecord(info), mp);

            AbstractKitchenPrinter servicePrinter = getServicePrinter();
            List<TextLineRecord> lines = buildMoneyOperationReport(response, "ВНЕСЕНИЕ", mp.Sum, servicePrinter.getSupportRecord().lineWidth);

            printLines(lines);
        } catch (IOException ioe) {
            throw new ClientException(null, "Ошибка обращения к кассе", ioe.getMessage());
        } catch (WebkassaException cE) {
            throw processException(cE);
        }
    }

    /**
     * выемка нал
     */
    @Override
    public void cashOutcome(CashChangeRecord info) throws ClientException {
        try {
            MoneyOperationRecord mp = new MoneyOperationRecord();
            // OperationType 1 marks a withdrawal.
            mp.OperationType = 1;
            mp.Sum = Utils.roundTo(info.sum) * 1L;
            mp.ExternalCheckNumber = (info.checkGuid != null ? info.checkGuid : UUID.randomUUID().toString());

            MoneyOperationResponse response = client.moneyOperation(getAuthorizeRecord(info), mp);
            AbstractKitchenPrinter servicePrinter = getServicePrinter();
            List<TextLineRecord> lines = buildMoneyOperationReport(response, "ИЗЪЯТИЕ", mp.Sum, servicePrinter.getSupportRecord().lineWidth);

            printLines(lines);
        } catch (IOException ioe) {
            throw new ClientException(null, "Ошибка обращения к кассе", ioe.getMessage());
        } catch (WebkassaException cE) {
            throw processException(cE);
        }
    }

    /**
     * отчет X
     */
    @Override
    public void reportX(CheckPrinterCommandRecord info) throws ClientException {
        try {
            // The X-report is only printed; nothing is returned, unlike reportZ, which also maps
            // the response into a ZReportRecord.
            List<TextLineRecord> lines = buildXZReport(client.reportX(getAuthorizeRecord(info)), "СМЕННЫЙ X-ОТЧЕТ",
                    getServicePrinter().getSupportRecord().lineWidth);
            printLines(lines);
        } catch (IOException ioe) {
            throw new ClientException(null, "Ошибка обращения к кассе", ioe.getMessage());
        } catch (WebkassaException cE) {
            throw processException(cE);
        }
    }

    /**
     * отчет Z
     */
    @Override
    public ZReportRecord reportZ(CheckPrinterCommandRecord info) throws ClientException {
        try {
            // printCheck also calls this on error code 11, so the Z-report printed and returned
            // here serves both the manual command and that recovery path.
            ZReportResponse response = client.reportZ(getAuthorizeRecord(info));
            List<TextLineRecord> lines = buildXZReport(response, "СМЕННЫЙ Z-ОТЧЕТ",
                    getServicePrinter().getSupportRecord().lineWidth);
            printLines(lines);
            return getZReportRecord(response);
        } catch (IOException ioe) {
            throw new ClientException(null, "Ошибка обращения к кассе", ioe.getMessage());
        } catch (WebkassaException cE) {
            throw processException(cE);
        }

    }

    private ZReportRecord getZReportRecord(ZReportResponse response) {
        // A null response gives a null record, so callers get no Z-report data rather than an
        // empty one.
        if (response == null) {
            return null;
        }

        ZReportRecord zReportRecord = new ZReportRecord();

        // ShiftNumber goes through intValue into a Long; a missing shift number stays null.
        zReportRecord.number = (response.ShiftNumber != null ? Long.valueOf(response.ShiftNumber.intValue() * 1L) : null);

        if (response.Sell != null) {
            // Totals start at zero only when a Sell section is present; without it the sell fields
            // are left unset.
            zReportRecord.sellCashValue = 0.;
            zReportRecord.sellElectronicallyValue = 0.;

            zReportRecord.sellReceiptCount = response.Sell.Count.intValue() * 1L;

            if (response.Sell.PaymentsByTypesApiModel != null) {
                for (PaymentsByTypesApiModel ptam : response.Sell.PaymentsByTypesApiModel) {
                    // Payment type 0 counts as cash, types 1 and 4 as electronic, and any other
                    // type is counted in neither. Example: entries {0: 500, 1: 300, 4: 200, 2: 50}
                    // give cash 500 and electronic 500.
                    if (ptam.Type.intValue() == 0) {
                        zReportRecord.sellCashValue += ptam.Sum;
                    } else if (ptam.Type.intValue() == 1 || ptam.Type.intValue() == 4) {
                        zReportRecord.sellElectronicallyValue += ptam.Sum;
                    }
                }
            }
        }

        // Returns are summed by the same type rules into the return fields.
        if (response.ReturnSell != null) {
            zReportRecord.sellReturnCashValue = 0.;
            zReportRecord.sellReturnElectronicallyValue = 0.;

            zReportRecord.sellReturnReceiptCount = response.ReturnSell.Count.intValue() * 1L;
            if (response.ReturnSell.PaymentsByTypesApiModel != null) {
                for (PaymentsByTypesApiModel ptam : response.ReturnSell.PaymentsByTypesApiModel) {
                    if (ptam.Type.intValue() == 0) {
                        zReportRecord.sellReturnCashValue += ptam.Sum;
                    } else if (ptam.Type.intValue() == 1 || ptam.Type.intValue() == 4) {
                        zReportRecord.sellReturnElectronicallyValue += ptam.Sum;
                    }
                }
            }
        }

        return zReportRecord;
    }

    /**
     * печать чека
     */
    @Override
    public ResponsePrintCheck printCheck(CheckCommandRecord info, List<String> skipWarn) throws ClientException {
        // Operation type 2 is a sale and 3 is a return. skipWarn is not used.
        return printCheck(info, 2);
    }

    /**
     * A return takes the same path as a sale, with operation type 3.
     */
    @Override
    public ResponsePrintCheck printReturnCheck(CheckCommandRecord info, List<String> skipWarn) throws ClientException {
        return printCheck(info, 3);
    }

    private ResponsePrintCheck printCheck(CheckCommandRecord info, int operationType) throws ClientException {
        try {
            // First attempt; a service error is inspected below before it is turned into a
            // ClientException.
            return doPrintCheck(info, operationType);
        } catch (WebkassaException cE) {
            // Only the first error's code is checked. On code 11, reportZ prints a Z-report, and
            // the check is sent once more. The retry reuses the checkGuid that the first attempt
            // wrote into info. The Z-report is attached to the response as zReport.
            if (cE.errorList.size() > 0 && cE.errorList.get(0).Code.intValue() == 11) {
                //ошибка с кодом 11: снимаем Z-отчет
                ZReportRecord zReportRecord = reportZ(info);

                //и пробуем печать еще раз
                // The seller's slip went out with the first try, so the retry leaves it out.
                info.pinpadResultSeller = null;
                try {
                    ResponsePrintCheck resp = doPrintCheck(info, operationType);
                    resp.zReport = zReportRecord;
                    return resp;
                } catch (WebkassaException cE1) {
                    // A failure on the retry is reported as it is; there is no further attempt.
                    throw processException(cE1);
                }

            } else {
                // Any other error, or an empty error list, goes straight to processException.
                throw processException(cE);
            }
        }
    }

    private ResponsePrintCheck doPrintCheck(CheckCommandRecord info, int operationType) throws ClientException, WebkassaException {
        try {

            // The seller's pinpad slip is printed as its own job before anything is sent to the
            // service, so it is printed even when the fiscal operation then fails.
            if (info.pinpadResultSeller != null && info.pinpadResultSeller.size() > 0) {
                List<TextLineRecord> pinpadRec = new ArrayList<>();
                for (String line : info.pinpadResultSeller) {
                    pinpadRec.add(new TextLineRecord(line));
                }
                printLines(pinpadRec);
            }

            List<TextLineRecord> lines = new ArrayList<>();

            // The customer's pinpad lines open the receipt, framed by blank lines.
            if (info.pinpadResult != null && info.pinpadResult.size() > 0) {
                lines.add(new TextLineRecord(""));
                for (String line : info.pinpadResult) {
                    lines.add(new TextLineRecord(line));
                }
                lines.add(new TextLineRecord(""));
            }

            if (info.headerMessages != null && info.headerMessages.size() > 0) {
                lines.addAll(PrinterUtils.buildLines(info.headerMessages));
                lines.add(new TextLineRecord(""));
            }

            // Credentials are checked before a guid is fixed, so missing employee data fails
            // before any fiscal call.
            AuthorizeRecord auth = getAuthorizeRecord(info);

            // The guid is written back into info so that a retry after error 11 sends the same
            // external number, and the print form below is fetched by that number.
            info.checkGuid = info.checkGuid != null ? info.checkGuid : UUID.randomUUID().toString();

            // The fiscal operation goes through before the print form is requested; if it throws,
            // none of the customer receipt built so far is printed.
            ResponsePrintCheck resp = createPrintCheck(auth, info, operationType);

            TicketPrintFormatRecord rec = new TicketPrintFormatRecord();
            rec.externalCheckNumber = info.checkGuid;
            rec.IsDuplicate = false;
            // Paper kind follows the service printer's line width (see getPaperKind).
            rec.paperKind = getPaperKind();

            // The service's receipt lines are sorted and converted, and the whole receipt, with
            // header and footer, is printed in one call below.
            lines.addAll(convertLines(client.getPrintForm(auth, rec).Lines));

            if (info.footerMessages != null && info.footerMessages.size() > 0) {
                lines.add(new TextLineRecord(""));
                lines.addAll(PrinterUtils.buildLines(info.footerMessages));
            }
            lines.add(new TextLineRecord(""));
            printLines(lines);

            return resp;
        } catch (IOException ioe) {
            // Only I/O errors are mapped here; WebkassaException goes up to printCheck so it can
            // check for code 11.
            throw new ClientException(null, "Ошибка обращения к кассе", ioe.getMessage());
        }
    }

    private ResponsePrintCheck createPrintCheck(AuthorizeRecord auth, CheckCommandRecord info, int operationType) throws IOException, WebkassaException {
        CheckOperationRecord rec = new CheckOperationRecord();

        rec.OperationType = operationType;

        // Email takes precedence over phone; if both are empty, neither contact is sent.
        if (!StringUtils.isEmpty(info.ofdEmail)) {
            rec.CustomerEmail = info.ofdEmail;
        } else if (!StringUtils.isEmpty(info.ofdPhone)) {
            // A ten-character phone gets "+7" in front, making twelve characters; other lengths
            // are sent unchanged. Because info is changed, a retry sees twelve characters and does
            // not add the prefix again.
            if (info.ofdPhone.length() == 10) {
                info.ofdPhone = "+7" + info.ofdPhone;
            }
            rec.CustomerPhone = info.ofdPhone;
        }

        rec.Positions = new ArrayList<>();
        // Items of every person go into one flat position list; persons whose itemList is null are
        // skipped.
        for (CheckPersonRecord person : info.personList) {
            if (person.itemList == null) {
                continue;
            }
            for (CheckItemRecord itemRec : person.itemList) {


                // Line totals are computed in BigDecimal from the price, the discounted price and
                // the quantity, and compared to set either the price or the discount.
                BigDecimal allSum = new BigDecimal(itemRec.itemPrice).multiply(new BigDecimal(itemRec.quantity));
                BigDecimal allSumWithDiscount = new BigDecimal(itemRec.priceWithDiscount).multiply(new BigDecimal(itemRec.quantity));

                // Example: price 100, discounted price 110, quantity 1: the price is raised to
                // 110, and Discount stays 0 because allSum (100) is not greater.
                if (allSum.compareTo(allSumWithDiscount) < 0) {
                    //сумма со скидкой больше суммы по цене: берем цену со скидкой
                    itemRec.itemPrice = itemRec.priceWithDiscount;
                }

                PositionsTypeRecord prec = new PositionsTypeRecord();
                prec.Count = itemRec.quantity;
                prec.Price = itemRec.itemPrice;
                prec.TaxPercent = getTaxPercent();
                prec.TaxType = getTaxType();

                // With VAT12, the tax comes from Utils.calcNDSForPrice on the discounted line
                // total rounded to two places; with "NO" the percent is null and the tax is 0.0.
                prec.Tax = prec.TaxPercent != null ? Utils.calcNDSForPrice(Utils.roundTo(allSumWithDiscount, 2), prec.TaxPercent).doubleValue() : 0.0;
                prec.PositionName = itemRec.name;
                // Positions are numbered "1", "2", … in order across all persons.
                prec.PositionCode = "" + (rec.Positions.size() + 1);
                prec.Discount = 0.;
                // Example: price 100, discounted price 90, quantity 2: allSum 200, discounted 180,
                // so Discount is 20 while Price stays 100.
                if (allSum.compareTo(allSumWithDiscount) > 0) {
                    prec.Discount = Utils.roundTo(new BigDecimal(0.).add(allSum).subtract(allSumWithDiscount), 2);
                }
                prec.Markup = 0.;
                prec.SectionCode = "1";
                prec.UnitCode = 796;
                prec.Mark = null;
                prec.GTIN = null;
                prec.ProductId = null;
                prec.WarehouseType = "0";

                rec.Positions.add(prec);
            }
        }

        rec.TicketModifiers = new ArrayList<>();

        rec.Payments = new ArrayList<>();
        // The electronic payment is added before cash, each only when positive; type 1 is
        // electronic and 0 is cash, the same codes getZReportRecord sums. With no positive payment
        // the list stays empty.
        if (info.paymentElectronicallyValue != null && info.paymentElectronicallyValue > 0) {
            PaymentsTypeRecord payment = new PaymentsTypeRecord();
            payment.PaymentType = 1;
            payment.Sum = info.paymentElectronicallyValue;
            rec.Payments.add(payment);
        }
        if (info.paymentMoneyValue != null && info.paymentMoneyValue > 0) {
            PaymentsTypeRecord payment = new PaymentsTypeRecord();
            payment.PaymentType = 0;
            payment.Sum = info.paymentMoneyValue;
            rec.Payments.add(payment);
        }
        rec.Change = null;
        rec.RoundType = 0;
        rec.ExternalCheckNumber = info.checkGuid;
        rec.CustomerXin = null;

        // The service's CheckOrderNumber becomes the document number and its CheckNumber the
        // fiscal sign.
        CheckOperationResponse resp = client.doCheck(auth, rec);

        ResponsePrintCheck respRec = new ResponsePrintCheck();
        respRec.documentNumber = resp.CheckOrderNumber.longValue();
        respRec.fiscalSign = resp.CheckNumber;

        return respRec;
    }

    /**
     * "VAT12" gives 12 and "NO" gives null. Any other value, null included, throws
     * IllegalArgumentException; that is not a ClientException, so it passes through printCheck's
     * catch blocks.
     */
    private Integer getTaxPercent() {
        if ("VAT12".equals(vatStr)) {
            return 12;
        } else if ("NO".equals(vatStr)) {
            return null;
        }
        throw new IllegalArgumentException("Неизвестный тип НДС: " + vatStr);
    }

    /**
     * Kept in step with getTaxPercent: "VAT12" gives 100, "NO" gives 0, and anything else throws.
     */
    private Integer getTaxType() {
        if ("VAT12".equals(vatStr)) {
            return 100;
        } else if ("NO".equals(vatStr)) {
            return 0;
        }
        throw new IllegalArgumentException("Неизвестный тип НДС: " + vatStr);
    }

    private ClientException processException(WebkassaException wexc) {
        // With an empty error list the code stays null and the text stays the generic message.
        String errCode = null;
        String errText = "Неизвестная ошибка";
        if (wexc.errorList.size() > 0) {
            errCode = "" + wexc.errorList.get(0).Code;
            errText = wexc.errorList.get(0).Text;
        }
        if (wexc.errorList.size() > 1) {
            // Later errors are placed in front of the text with their codes. Example: errors A, B,
            // C give "C (код: c) <br/>B (код: b) <br/>A", and only A's code becomes errCode.
            for (int i = 1; i < wexc.errorList.size(); i++) {
                ResultError re = wexc.errorList.get(i);
                errText = re.Text + " (код: " + re.Code + ") <br/>" + errText;
            }
        }
        return new ClientException(errCode, "Ошибка обращения к кассе", errText);
    }

    /**
     * печать пред-чека
     */
    @Override
    public void printPredCheck(CheckCommandRecord info) throws ClientException {
        // The pre-check is built locally by PrinterUtils; no service call and no credentials are
        // needed.
        List<TextLineRecord> lines = new ArrayList<>();

        if (info.headerMessages != null && info.headerMessages.size() > 0) {
            lines.addAll(PrinterUtils.buildLines(info.headerMessages));
            lines.add(new TextLineRecord(""));
        }

        lines.addAll(PrinterUtils.buildTextCheck(info, "СЧЕТ (ПРЕДЧЕК)",
                getServicePrinter().getSupportRecord().lineWidth));

        if (info.footerMessages != null && info.footerMessages.size() > 0) {
            lines.add(new TextLineRecord(""));
            lines.addAll(PrinterUtils.buildLines(info.footerMessages));
        }

        lines.add(new TextLineRecord(""));
        printLines(lines);
    }

    /**
     * копия чека по гид
     */
    @Override
    public void copyDocByGuid(ReportCommandRecord info) throws ClientException {
        try {
            // Asks the service for the stored receipt of the caller's guid, marked as a duplicate,
            // and prints it without header or footer.
            TicketPrintFormatRecord rec = new TicketPrintFormatRecord();
            rec.externalCheckNumber = info.checkGuid;
            rec.IsDuplicate = true;
            rec.paperKind = getPaperKind();

            printLines(convertLines(client.getPrintForm(getAuthorizeRecord(info), rec).Lines));
        } catch (IOException ioe) {
            throw new ClientException(null, "Ошибка обращения к кассе", ioe.getMessage());
        } catch (WebkassaException cE) {
            throw processException(cE);
        }
    }


    /**
     * печать простого текста
     */
    @Override
    public void printText(PrintRecord printRec) throws ClientException {
        List<TextLineRecord> lines = new ArrayList<>();
        // Each string becomes a plain line with default formatting.
        for (String its : printRec.lineList) {
            lines.add(new TextLineRecord(its));
        }
        printLines(lines);
    }

    /**
     * печать отформатированного текста
     */
    @Override
    public void printFormattedText(List<TextLineRecord> lines) throws ClientException {
        // Formatted lines go to the service printer unchanged.
        printLines(lines);
    }


    private void printLines(List<TextLineRecord> lines) throws ClientException {
        // All paper output ends here; the service printer is looked up again on each call, so a
        // changed setting is picked up without rebuilding this object.
        getServicePrinter().printLines(lines);
    }


    /**
     * формат бумаги по ширине строки сервис-принтера
     */
    private Integer getPaperKind() throws ClientException {
        // Example: a service printer with a line width of 48 gives paper kind 0; a width of 32 or
        // less gives 3.
        return getServicePrinter().getSupportRecord().lineWidth.intValue() > 32 ? 0 : 3;
    }


    private AbstractKitchenPrinter getServicePrinter() throws ClientException {
        // Looked up by printerNum; when no such device exists, the user is told to add a service
        // printer and set its number in the register settings.
        AbstractKitchenPrinter kitchenPrinterDeviceByNum = deviceService.getKitchenPrinterDeviceByNum(printerNum);

        if (kitchenPrinterDeviceByNum == null) {
            throw new ClientException(null, "В настройках кассы указан не существующий сервис принтер",
                    "Добавьте устройство 'Сервис принтер' и укажите его номер в настройках кассы");
        }
        return kitchenPrinterDeviceByNum;
    }


    private List<TextLineRecord> convertLines(List<TicketLineRecord> lines) {


        // Sorts the given list in place by Order, so the service's lines print in that order.
        Collections.sort(lines, new Comparator<TicketLineRecord>() {
            @Override
            public int compare(TicketLineRecord lhs, TicketLineRecord rhs) {
                return lhs.Order.compareTo(rhs.Order);
            }
        });

        List<TextLineRecord> res = new ArrayList<>();

        for (TicketLineRecord line : lines) {
            // Types 0 and 3 both become text lines, bold when Style is 1; type 2 becomes a
            // QRRecord. Any other type throws IllegalArgumentException, and nothing of the receipt
            // is printed.
            if (line.Type.intValue() == 0) {
                TextLineRecord rec = new TextLineRecord(line.Value);
                rec.weight = line.Style.intValue() == 1 ? TextLineWeight.BOLD : TextLineWeight.NORMAL;
                res.add(rec);
            } else if (line.Type.intValue() == 2) {
                res.add(new QRRecord(line.Value));
            } else if (line.Type.intValue() == 3) {
                TextLineRecord rec = new TextLineRecord(line.Value);
                rec.weight = line.Style.intValue() == 1 ? TextLineWeight.BOLD : TextLineWeight.NORMAL;
                res.add(rec);
            } else {
                throw new IllegalArgumentException("Неизвестный тип строки: " + line.Type);
            }
        }

        return res;
    }


    private AuthorizeRecord getAuthorizeRecord(CheckPrinterCommandRecord info) throws ClientException {
        // Login and encoded password must both be set for the employee; this is checked before any
        // decoding.
        if (StringUtils.isEmpty(info.kkmUser) || StringUtils.isEmpty(info.kkmPass)) {
            throw new ClientException(null, "Ошибка", "Данные сотрудника не заполнены",
                    "Для работы с кассой необходимо задать настройки в анкете сотрудника (имя и пароль от кассы)");
        }

        AuthorizeRecord authorizeRecord = new AuthorizeRecord();
        authorizeRecord.Login = info.kkmUser;
        // The password is kept encoded in the command and decoded on each call.
        authorizeRecord.Password = decodePass(info.kkmPass);

        return authorizeRecord;
    }

    private String decodePass(String encodePass) {
        // An empty value is returned unchanged; from getAuthorizeRecord this branch is not
        // reached, because empty passwords are rejected there.
        if (StringUtils.isEmpty(encodePass)) {
            return encodePass;
        } else {
            try {
                // AES needs a 16-byte key: a 15-byte one failed every decryption (null password)
                return StringUtils.decodeWithPassword(encodePass, "<PASSWORD_SALT1>");
            } catch (GeneralSecurityException e) {
                // A decryption failure is logged, and null is returned in place of the password.
                logger.error(e.getMessage(), e);
                return null;
            }
        }
    }

    private List<TextLineRecord> buildMoneyOperationReport(MoneyOperationResponse response, String docType,
                                                           Long sum, Integer lineCount) {
        // The client formats the slip text; each returned line is then centred by
        // getTextLineRecords.
        return getTextLineRecords(client.buildMoneyOperationReport(response, docType, sum, lineCount));
    }

    private List<TextLineRecord> buildXZReport(ZReportResponse zReportResponse, String docType, int lineCount) {
       return getTextLineRecords(client.buildXZReport(zReportResponse, docType, lineCount));
    }

    /**
     * Every report line is centred on the service printer.
     */
    private List<TextLineRecord> getTextLineRecords(List<String> report) {
        List<TextLineRecord> records = new ArrayList<>();
        for (String line : report) {
            records.add(new TextLineRecord(line, TextLineAlign.CENTER));
        }
        return records;
    }
}
