/*
 * Prints a correction check from the action's data, opening a shift first if needed. After
 * printing, it refreshes the stored last document number from the printer. There is no
 * asynchronous branch: every printer goes through doProcessAction. On Atol printers, a failure
 * with a known ClientException code leads to one recovery step and a single retry. Other codes and
 * other printers rethrow.
 */
package ru.raldenor.client.android.v3.checkprinter.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.checkprinter.device.AbstractCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolServiceCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.record.CheckCorrectionCommandRecord;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.services.ConfigService;
import ru.raldenor.client.android.v3.utils.Utils;

public class PrintCorrectionCheckAction extends AbstractCheckPrinterAction {

    public PrintCorrectionCheckAction(ConfigService configService) {
        super(configService);
    }

    @Override
    public Result processAction(AbstractCheckPrinter checkPrinter, ActionRecord actionRecord) throws ClientException, IOException {
        // Parsed once, so the first attempt and any retry print the same correction record.
        CheckCorrectionCommandRecord checkCommandRecord = Utils.parseMessage(actionRecord.data, CheckCorrectionCommandRecord.class);
        try {
            return doProcessAction(checkPrinter, checkCommandRecord);
        } catch (ClientException e) {
            if (checkPrinter instanceof AtolCheckPrinter || checkPrinter instanceof AtolServiceCheckPrinter) {
                // Unlike the fiscal receipt action, codes 1 and 2 both reconnect before the single
                // retry. If the retry fails, that error propagates.
                if (e.getCode() != null && e.getCode().equals("1")) {
                    //Переподключение кассы
                    logger.error("Ошибка: соединение не установлено, пробуем переподключиться и пробить чек");
                    checkPrinter.reConnect();
                    return doProcessAction(checkPrinter, checkCommandRecord);
                } else if (e.getCode() != null && e.getCode().equals("2")) {
                    //Переподключение кассы
                    logger.error("Ошибка: нет связи, пробуем переподключиться и пробить чек");
                    checkPrinter.reConnect();
                    return doProcessAction(checkPrinter, checkCommandRecord);
                } else if (e.getCode() != null && (e.getCode().equals("81") || e.getCode().equals("177") || e.getCode().equals("175"))) {
                    logger.error("Ошибка: Чек закрыт (код:81), пробуем допечатать");
                    checkPrinter.continuePrinting();
                    return doProcessAction(checkPrinter, checkCommandRecord);
                } else if (checkPrinter instanceof AtolCheckPrinter && e.getCode() != null && e.getCode().equals("82")) {
                    logger.error("Ошибка: Чек открыт (код:81), пробуем отменить");
                    ((AtolCheckPrinter) checkPrinter).cancelCheck("Ошибка печати чека");
                    return doProcessAction(checkPrinter, checkCommandRecord);
                } else {
                    throw e;
                }
            } else {
                throw e;
            }
        }
    }

    /**
     * Shift first, then print, then save the number. Saving after the print means the stored
     * number includes this correction, which later duplicate checks on fiscal receipts compare
     * against. No duplicate check is made here. The result's data is whatever printCorrectionCheck
     * returns.
     */
    private Result doProcessAction(AbstractCheckPrinter checkPrinter, CheckCorrectionCommandRecord checkCommandRecord) throws ClientException {
        startShiftIfNeed(checkPrinter, checkCommandRecord);
        Result result = new Result(true);
        result.data = checkPrinter.printCorrectionCheck(checkCommandRecord);
        saveLastDocNumFromPrinter(checkPrinter);
        return result;
    }

    @Override
    public String getActionName() {
        return "checkprinter/printCorrectionCheck";
    }
}
