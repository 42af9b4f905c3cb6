/*
 * Sends the check record parsed from the action's data to the printer's printPredCheck.
 * Asynchronous printers return at once with commandCompleted false and the last command guid.
 * Other printers go through doProcessAction; on Atol printers, known ClientException codes lead to
 * one recovery step and a single retry. Unlike the fiscal receipt action, no shift is opened, no
 * duplicate check is made and no document number is stored.
 */
package ru.raldenor.client.android.v3.checkprinter.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.checkprinter.device.AbstractCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AsyncPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolServiceCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.record.CheckCommandRecord;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.services.ConfigService;
import ru.raldenor.client.android.v3.utils.Utils;

public class PrintPredCheckAction extends AbstractCheckPrinterAction {

    public PrintPredCheckAction(ConfigService configService) {
        super(configService);
    }

    @Override
    public Result processAction(AbstractCheckPrinter checkPrinter, ActionRecord actionRecord) throws ClientException, IOException {
        CheckCommandRecord checkCommandRecord = Utils.parseMessage(actionRecord.data, CheckCommandRecord.class);
        // The early return skips the recovery logic below entirely. Errors reported later by an
        // asynchronous printer are not retried here.
        if (checkPrinter instanceof AsyncPrinter) {
            Result result = new Result(true);
            checkPrinter.printPredCheck(checkCommandRecord);
            result.commandCompleted = false;
            result.commandGuid = ((AsyncPrinter) checkPrinter).getLastCommandGuid();
            return result;
        }
        // Synchronous printers get one attempt, then at most one retry after a recovery step
        // chosen by the error code.
        try {
            return doProcessAction(checkPrinter, checkCommandRecord);
        } catch (ClientException e) {
            if (checkPrinter instanceof AtolCheckPrinter || checkPrinter instanceof AtolServiceCheckPrinter) {
                // Codes 1 and 2 both reconnect before retrying once. A second failure propagates.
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
                    // Unlisted codes and a null code rethrow the original exception.
                    throw e;
                }
            } else {
                throw e;
            }
        }
    }


    /**
     * The result reports success only. Nothing from printPredCheck is placed in its data.
     */
    private Result doProcessAction(AbstractCheckPrinter checkPrinter, CheckCommandRecord checkCommandRecord) throws ClientException {
        checkPrinter.printPredCheck(checkCommandRecord);
        return new Result(true);
    }


    @Override
    public String getActionName() {
        return "checkprinter/printPredCheck";
    }
}
