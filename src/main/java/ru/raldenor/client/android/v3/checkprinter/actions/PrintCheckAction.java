/*
 * Prints a fiscal receipt built from the action's data. On an asynchronous printer it queues the
 * receipt and returns the command guid with the command marked incomplete; on any other printer it
 * prints at once and returns the printer's response. The synchronous path goes through printCheck,
 * which opens a shift if needed. When the preventDuplicateCheck setting is absent or "true",
 * printCheck first asks printLastCopyDocIfNeedByChecking whether the printer's last document
 * already is this sale, and if so prints a copy instead of a new receipt. The locally stored last
 * document number ties these steps together: it is read before printing and updated after. On Atol
 * printers, some ClientException codes lead to one recovery step and then a single retry.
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

public class PrintCheckAction extends AbstractCheckPrinterAction {

    public PrintCheckAction(ConfigService configService) {
        super(configService);
    }

    @Override
    public Result processAction(AbstractCheckPrinter checkPrinter, ActionRecord actionRecord) throws ClientException, IOException {
        // The payload is parsed once here, and the same record is reused by the first attempt and
        // by every retry below.
        CheckCommandRecord checkCommandRecord = Utils.parseMessage(actionRecord.data, CheckCommandRecord.class);
        Result result = new Result(true);
        if (checkPrinter instanceof AsyncPrinter) {
            checkPrinter.printCheck(checkCommandRecord, actionRecord.doForceError);
            // Nothing is printed synchronously on this branch. The result only acknowledges the
            // queued command: commandCompleted is false and commandGuid holds the guid the printer
            // reports for its last command.
            result.commandCompleted = false;
            result.commandGuid = ((AsyncPrinter) checkPrinter).getLastCommandGuid();
        } else {
            try {
                result.data = printCheck(checkPrinter, checkCommandRecord, actionRecord);
            } catch (ClientException e) {
                // Recovery is tried only for the two Atol printer types. Every other printer
                // rethrows the first failure unchanged.
                if (checkPrinter instanceof AtolCheckPrinter || checkPrinter instanceof AtolServiceCheckPrinter) {
                    // For code 68, a Z report runs first and the receipt is then printed again,
                    // with the report attached to the response. Before the retry, the stored last
                    // document number is refreshed from the printer, so the duplicate check in
                    // printCheck compares against the state after the report.
                    if (e.getCode() != null && e.getCode().equals("68")) {
                        // если последние 24 часа не отправлялись Z-отчеты, отправляем Z-отчет автоматом
                        logger.info("Z отчет не делали последние 24 часа, делаем принудительно");
                        ZReportRecord zReportRecord = checkPrinter.reportZ(checkCommandRecord);
                        saveLastDocNumFromPrinter(checkPrinter);
                        ResponsePrintCheck responsePrintCheck = printCheck(checkPrinter, checkCommandRecord, actionRecord);
                        responsePrintCheck.zReport = zReportRecord;
                        result.data = responsePrintCheck;
                        return result;
                    } else if (e.getCode() != null && e.getCode().equals("1")) {
                        //Переподключение кассы
                        logger.error("Ошибка: соединение не установлено, пробуем переподключиться и пробить чек");
                        // The printer reconnects and the receipt is retried once. A second failure
                        // propagates to the caller with no further recovery.
                        checkPrinter.reConnect();
                        result.data = printCheck(checkPrinter, checkCommandRecord, actionRecord);
                    } else if (e.getCode() != null && e.getCode().equals("2")) {
                        logger.error("Ошибка: нет связи, пробуем переподключиться и пробить чек");
                        try {
                            // For code 2 the code waits 1.5 seconds without reconnecting, then
                            // retries. If the sleep is interrupted, the retry still goes ahead.
                            Thread.sleep(1500);
                        } catch (InterruptedException ex) {
                        }
                        result.data = printCheck(checkPrinter, checkCommandRecord, actionRecord);
                    } else if (e.getCode() != null && (e.getCode().equals("81") || e.getCode().equals("177") || e.getCode().equals("175"))) {
                        logger.error("Ошибка: Чек закрыт (код:81), пробуем допечатать");
                        // Codes 81, 177 and 175 share this branch: printing resumes first, then
                        // the whole receipt is retried.
                        checkPrinter.continuePrinting();
                        result.data = printCheck(checkPrinter, checkCommandRecord, actionRecord);
                    } else if (checkPrinter instanceof AtolCheckPrinter && e.getCode() != null && e.getCode().equals("82")) {
                        logger.error("Ошибка: Чек открыт (код:81), пробуем отменить");
                        ((AtolCheckPrinter) checkPrinter).cancelCheck("Ошибка печати чека");
                        result.data = printCheck(checkPrinter, checkCommandRecord, actionRecord);
                    } else {
                        // Any other code, including a null code, is rethrown.
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
        }
        return result;
    }

    /**
     * The shift is opened before anything else, so both the duplicate check and the print run
     * inside an open shift. The stored number is read before printing so it can be compared with
     * the printer and then advanced.
     */
    private ResponsePrintCheck printCheck(AbstractCheckPrinter checkPrinter, CheckCommandRecord checkCommandRecord, ActionRecord actionRecord) throws ClientException, IOException {
        startShiftIfNeed(checkPrinter, checkCommandRecord);
        // A missing setting counts as enabled. Any value other than "true", such as "false", skips
        // the duplicate check.
        String preventDuplicateCheck = checkPrinter.getSettingsRecord().config.get("preventDuplicateCheck");
        Long lastDocNum = getLastDocNum();
        ResponsePrintCheck responsePrintCheck = null;
        if (preventDuplicateCheck == null || "true".equals(preventDuplicateCheck)) {
            // проверяем его по информации с кассы (сумма и номер, тип чека)
            // если чек совпадает с сохраненным нашим номером и суммой,
            // мы его и печатаем, но пытаемся напечатать копию чека, а не ошибку
            responsePrintCheck = printLastCopyDocIfNeedByChecking(checkPrinter, checkCommandRecord, lastDocNum);
            if (responsePrintCheck != null) {
                return responsePrintCheck;
            }
        }

        // печатаем документ
        responsePrintCheck = checkPrinter.printCheck(checkCommandRecord, actionRecord.doForceError);
        if (responsePrintCheck != null) {
            // сохраняем номер
            saveLastDocNum(configService, responsePrintCheck.documentNumber);
            logger.info(responsePrintCheck.toString());
        } else {
            // With no response from the printer, the stored number is advanced by one on the
            // assumption that a document was printed. For example, a stored 41 becomes 42. If
            // nothing was stored, null is saved.
            saveLastDocNum(configService, lastDocNum != null ? lastDocNum + 1 : null);
            logger.info("Last doc info null");
        }
        return responsePrintCheck;
    }

    /**
     * Returns a response marked as a copy only when the printer's last document looks like this
     * same sale already printed. That holds when a number was stored, the printer reports a
     * nonzero number that differs from it, the type is "receipt", the sum is unknown or equals the
     * check total, and receiptType is null, 0 or 1. Example: stored 41, printer reports 42 with
     * sum 500 and the total is 500, so a copy is printed and 42 is stored. Every other case
     * returns null, and the caller prints normally.
     */
    protected ResponsePrintCheck printLastCopyDocIfNeedByChecking(AbstractCheckPrinter checkPrinter, CheckCommandRecord checkCommandRecord, Long lastDocNum) throws ClientException, IOException {
        if (lastDocNum == null) {
            return null;
        }
        ResponsePrintCheck responsePrintCheck = checkPrinter.getLastDocInfo();
        logger.info("LAST DOC INFO: ");
        if (responsePrintCheck != null && responsePrintCheck.documentNumber != null && responsePrintCheck.documentNumber != 0) {
            logger.info(responsePrintCheck.toString());
            // Equal numbers mean the printer has printed nothing since the number was saved, so
            // the current check still needs printing.
            if (lastDocNum.equals(responsePrintCheck.documentNumber)) {
                logger.info("last doc number equals: " + lastDocNum);
                return null;
            }
            // последний чек не чек продажи, нельзя его считать ошибкой
            if (!"receipt".equals(responsePrintCheck.checkType)) {
                return null;
            }
            // сумма последнего чека (если известна) должна совпадать с суммой текущего
            if (responsePrintCheck.receiptSum == null || responsePrintCheck.receiptSum == 0 || responsePrintCheck.receiptSum.equals(checkCommandRecord.getTotalSum())) {
                if (responsePrintCheck.receiptType == null || responsePrintCheck.receiptType == 0L || responsePrintCheck.receiptType == 1L) {
                    try {
                        logger.info("Печатаем копию последнего чека");
                        CheckPrinterCommandRecord checkPrinterCommandRecord = new CheckPrinterCommandRecord();
                        // A failed copy is only logged. The response is still returned as a copy,
                        // so the receipt is not printed again.
                        checkPrinter.copyLastDoc(checkPrinterCommandRecord);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                    responsePrintCheck.isCopy = true;
                    // последний документ совпал
                    // сохраняем номер
                    saveLastDocNum(configService, responsePrintCheck.documentNumber);
                } else {
                    logger.info("last doc not sell");
                    return null;
                }
            } else {
                logger.info("last doc total sum not equal");
                return null;
            }
        } else {
            logger.info("last doc num is not received");
            return null;
        }


        return responsePrintCheck;
    }

    /**
     * Fixed action name. All four actions here share the "checkprinter/" prefix.
     */
    @Override
    public String getActionName() {
        return "checkprinter/printCheck";
    }
}
