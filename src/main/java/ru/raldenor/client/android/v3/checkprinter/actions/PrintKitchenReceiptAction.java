/*
 * Turns a kitchen receipt into text lines fitted to the printer's line width, then prints them as
 * formatted text. An asynchronous printer gets the lines queued, and the result carries
 * commandCompleted false and the guid of the queued command. Other printers print directly through
 * doProcessAction. On Atol printers, known ClientException codes lead to one recovery step and a
 * single retry of the same lines. No shift is opened and no document number is stored.
 */
package ru.raldenor.client.android.v3.checkprinter.actions;

import java.io.IOException;
import java.util.List;

import ru.raldenor.client.android.v3.checkprinter.device.AbstractCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AsyncPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolServiceCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.PrinterUtils;
import ru.raldenor.client.android.v3.kitchenprinter.record.KitchenReceiptRecord;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.record.print.TextLineRecord;
import ru.raldenor.client.android.v3.services.ConfigService;
import ru.raldenor.client.android.v3.utils.Utils;

public class PrintKitchenReceiptAction extends AbstractCheckPrinterAction {

    public PrintKitchenReceiptAction(ConfigService configService) {
        super(configService);
    }

    @Override
    public Result processAction(AbstractCheckPrinter checkPrinter, ActionRecord actionRecord) throws ClientException, IOException {
        KitchenReceiptRecord kitchenReceiptRecord = Utils.parseMessage(actionRecord.data, KitchenReceiptRecord.class);
        // The width comes from the printer's support record. When the printer reports none, 32
        // characters per line is used.
        Integer lineWidth = checkPrinter.getSupportRecord().lineWidth;
        if (lineWidth == null) {
            lineWidth = 32;
        }
        // The lines are built once, before the branch. Every attempt, including retries after
        // recovery, sends identical text.
        List<TextLineRecord> textLineRecords = PrinterUtils.buildKitchenCheck(kitchenReceiptRecord, lineWidth);

        if (checkPrinter instanceof AsyncPrinter) {
            // The lines are only queued here. The caller must track completion through the
            // returned commandGuid, because commandCompleted is false.
            checkPrinter.printFormattedText(textLineRecords);
            Result result = new Result(true);
            result.commandCompleted = false;
            result.commandGuid = ((AsyncPrinter) checkPrinter).getLastCommandGuid();
            return result;
        } else {
            try {
                return doProcessAction(checkPrinter, textLineRecords);
            } catch (ClientException e) {
                // Only the two Atol types get recovery. For every other printer the first
                // ClientException is rethrown.
                if (checkPrinter instanceof AtolCheckPrinter || checkPrinter instanceof AtolServiceCheckPrinter) {
                    // Codes 1 and 2 both reconnect and retry once. A failure on the retry
                    // propagates without further recovery.
                    if (e.getCode() != null && e.getCode().equals("1")) {
                        //Переподключение кассы
                        logger.error("Ошибка: соединение не установлено, пробуем переподключиться и пробить чек");
                        checkPrinter.reConnect();
                        return doProcessAction(checkPrinter, textLineRecords);
                    } else if (e.getCode() != null && e.getCode().equals("2")) {
                        //Переподключение кассы
                        logger.error("Ошибка: нет связи, пробуем переподключиться и пробить чек");
                        checkPrinter.reConnect();
                        return doProcessAction(checkPrinter, textLineRecords);
                    } else if (e.getCode() != null && (e.getCode().equals("81") || e.getCode().equals("177") || e.getCode().equals("175"))) {
                        logger.error("Ошибка: Чек закрыт (код:81), пробуем допечатать");
                        checkPrinter.continuePrinting();
                        return doProcessAction(checkPrinter, textLineRecords);
                    } else if (checkPrinter instanceof AtolCheckPrinter && e.getCode() != null && e.getCode().equals("82")) {
                        logger.error("Ошибка: Чек открыт (код:81), пробуем отменить");
                        ((AtolCheckPrinter) checkPrinter).cancelCheck("Ошибка печати чека");
                        return doProcessAction(checkPrinter, textLineRecords);
                    } else {
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Success carries no data. Any failure surfaces as the ClientException handled by the caller.
     */
    private Result doProcessAction(AbstractCheckPrinter checkPrinter, List<TextLineRecord> textLineRecords) throws ClientException {
        checkPrinter.printFormattedText(textLineRecords);
        return new Result(true);
    }


    @Override
    public String getActionName() {
        return "checkprinter/printKitchenReceipt";
    }
}
