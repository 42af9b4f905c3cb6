/*
 * Prints a return check from a parsed CheckCommandRecord and answers with a Result. Async printers
 * only get the command, and the caller gets its GUID. Other printers go through printCheck, which
 * opens a shift if needed, may print a copy of the last receipt instead when the stored document
 * number shows this check already went through, and keeps the stored number in step. On an Atol
 * printer a ClientException with a known code triggers one recovery step and one more printCheck;
 * any other code is rethrown.
 */
package ru.raldenor.client.android.v3.checkprinter.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.checkprinter.device.AbstractCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AsyncPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolServiceCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.record.CheckCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPrinterCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.ResponsePrintCheck;
import ru.raldenor.client.android.v3.checkprinter.record.ZReportRecord;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.services.ConfigService;
import ru.raldenor.client.android.v3.utils.Utils;

public class PrintReturnCheckAction extends AbstractCheckPrinterAction {

    public PrintReturnCheckAction(ConfigService configService) {
        super(configService);
    }

    @Override
    public Result processAction(AbstractCheckPrinter printer, ActionRecord action) throws ClientException, IOException {
        CheckCommandRecord checkRecord = Utils.parseMessage(action.data, CheckCommandRecord.class);
        Result result = new Result(true);
        // Async printers return before printCheck runs, so the shift check, duplicate check and
        // number saving are all skipped. commandCompleted false marks the work as pending under
        // the GUID of the command just sent.
        if (printer instanceof AsyncPrinter) {
            printer.printReturnCheck(checkRecord, action.doForceError);
            result.commandCompleted = false;
            result.commandGuid = ((AsyncPrinter) printer).getLastCommandGuid();
            return result;
        }

        try {
            result.data = printCheck(printer, checkRecord, action);
            return result;
        } catch (ClientException e) {
            if (printer instanceof AtolCheckPrinter || printer instanceof AtolServiceCheckPrinter) {
                if (e.getCode() != null && e.getCode().equals("68")) {
                    logger.info("Z отчет не делали последние 24 часа, делаем принудительно");
                    // Code 68 is met by printing a Z report first; the report is attached to the
                    // retried check's response, so the caller gets both.
                    ZReportRecord reportRecord = printer.reportZ(checkRecord);

                    saveLastDocNumFromPrinter(printer);
                    ResponsePrintCheck resp = printCheck(printer, checkRecord, action);
                    resp.zReport = reportRecord;
                    result.data = resp;
                    return result;
                }

                if (e.getCode() != null && e.getCode().equals("1")) {
                    logger.error("Ошибка: соединение не установнено, пробуем переподключиться и пробить чек");
                    printer.reConnect();
                    result.data = printCheck(printer, checkRecord, action);
                    return result;
                }

                // Unlike code 1, this branch does not reconnect; it only waits 1.5 s and prints
                // again.
                if (e.getCode() != null && e.getCode().equals("2")) {
                    logger.error("Ошибка: нет связи, пробуем переподключиться и пробить чек");
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException ine) {
                    }
                    result.data = printCheck(printer, checkRecord, action);
                    return result;
                }

                if (e.getCode() != null && (e.getCode().equals("81") || e.getCode().equals("177") || e.getCode().equals("175"))) {
                    logger.error("Ошибка: Чек закрыт (код:81), пробуем допечатать");
                    printer.continuePrinting();
                    result.data = printCheck(printer, checkRecord, action);
                    return result;
                }
            }

            // Code 82 is handled only for AtolCheckPrinter, because of the cast; an
            // AtolServiceCheckPrinter with this code falls through to the rethrow.
            if (printer instanceof AtolCheckPrinter) {
                if (e.getCode() != null && e.getCode().equals("82")) {
                    logger.error("Ошибка: Чек открыт (код:81), пробуем отменить");
                    ((AtolCheckPrinter) printer).cancelCheck("Ошибка печати чека");
                    result.data = printCheck(printer, checkRecord, action);
                    return result;
                }
            }

            throw e;
        }
    }

    private ResponsePrintCheck printCheck(AbstractCheckPrinter printer, CheckCommandRecord checkRecord, ActionRecord action) throws ClientException, IOException {

        startShiftIfNeed(printer, checkRecord);
        // A missing preventDuplicateCheck setting counts as enabled; any value other than "true",
        // e.g. "false", turns the duplicate check off.
        String preventDuplicateCheck = printer.getSettingsRecord().config.get("preventDuplicateCheck");

        ResponsePrintCheck resp = null;
        // Read before printing so it can be compared with the printer's last document and used as
        // a fallback below.
        Long lastDocNumber = getLastDocNum();

        if (preventDuplicateCheck == null || "true".equals(preventDuplicateCheck)) {
            resp = printLastCopyDocIfNeedByChecking(printer, checkRecord, lastDocNumber);
            if (resp != null) {
                return resp;
            }
        }

        resp = printer.printReturnCheck(checkRecord, action.doForceError);
        if (resp != null) {
            saveLastDocNum(configService, resp.documentNumber);
            logger.info(resp.toString());
        } else {
            // With no response from the printer the stored number is advanced by one, e.g. 41
            // becomes 42; if nothing was stored, null is saved.
            saveLastDocNum(configService, lastDocNumber != null ? lastDocNumber + 1 : null);
            logger.info("Last doc info null");
        }

        return resp;
    }

    /**
     * Returns non-null only when the printer's last document looks like this very check: a receipt
     * whose number differs from lastDocNumber, with an equal or unreported (null or 0) sum and a
     * return or unset type. Example: stored 41, printer reports receipt 42, sum 500 equal to
     * getTotalSum(), receiptType 2, so a copy is printed, 42 is saved and the response returns
     * with isCopy true. Any failed test returns null and the check is printed normally.
     */
    protected ResponsePrintCheck printLastCopyDocIfNeedByChecking(AbstractCheckPrinter printer, CheckCommandRecord checkRecord, Long lastDocNumber) throws ClientException, IOException {
        if (lastDocNumber == null) {
            return null;
        }

        ResponsePrintCheck resp = printer.getLastDocInfo();
        logger.info("LAST DOC INFO: ");
        // A reported number of 0 is treated as absent, so it never leads to a copy.
        if (resp == null || resp.documentNumber == null || resp.documentNumber == 0) {
            logger.info("last doc num is not received");
            return null;
        }

        logger.info(resp.toString());
        if (lastDocNumber.equals(resp.documentNumber)) {
            logger.info("last doc number equals: " + lastDocNumber);
            return null;
        }

        if (!"receipt".equals(resp.checkType)) {
            return null;
        }

        if (resp.receiptSum != null && resp.receiptSum != 0 && !resp.receiptSum.equals(checkRecord.getTotalSum())) {
            logger.info("last doc total sum not equal");
            return null;
        }

        // Only receiptType null, 0 or 2 (a sale return) lets the copy go ahead.
        if (resp.receiptType != null && resp.receiptType != 0 && resp.receiptType != 2) {
            logger.info("last doc not sell return");
            return null;
        }

        try {
            logger.info("Печатаем копию последнего чека");
            printer.copyLastDoc(new CheckPrinterCommandRecord());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        resp.isCopy = true;
        saveLastDocNum(configService, resp.documentNumber);
        return resp;
    }

    @Override
    public String getActionName() {
        return "checkprinter/printReturnCheck";
    }
}
