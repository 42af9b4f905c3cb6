/*
 * Prints free text from a PrintRecord. Async printers just receive the command, and the caller
 * gets its GUID with commandCompleted false. Other printers print through doProcessAction. On an
 * Atol printer, a ClientException with code 1, 2, 81, 175, 177, or 82 (AtolCheckPrinter only)
 * leads to one recovery step and one retry; any other failure is rethrown.
 */
package ru.raldenor.client.android.v3.checkprinter.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.checkprinter.device.AbstractCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AsyncPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolServiceCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.record.PrintRecord;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.services.ConfigService;
import ru.raldenor.client.android.v3.utils.Utils;

public class PrintTextAction extends AbstractCheckPrinterAction {

    public PrintTextAction(ConfigService configService) {
        super(configService);
    }

    @Override
    public Result processAction(AbstractCheckPrinter printer, ActionRecord action) throws ClientException, IOException {
        PrintRecord pr = Utils.parseMessage(action.data, PrintRecord.class);
        // An exception from an async printer is not caught here, so none of the recovery branches
        // apply to it.
        if (printer instanceof AsyncPrinter) {
            printer.printText(pr);
            Result result = new Result(true);
            result.commandCompleted = false;
            result.commandGuid = ((AsyncPrinter) printer).getLastCommandGuid();
            return result;
        }

        try {
            return doProcessAction(printer, pr);
        } catch (ClientException e) {
            // Codes 1 and 2 both reconnect before retrying, while 81, 175 and 177 call
            // continuePrinting instead. A failing retry propagates out of this catch block.
            if (printer instanceof AtolCheckPrinter || printer instanceof AtolServiceCheckPrinter) {

                if (e.getCode() != null && e.getCode().equals("1")) {
                    logger.error("Ошибка: соединение не установнено, пробуем переподключиться и пробить чек");
                    printer.reConnect();
                    return doProcessAction(printer, pr);
                }

                if (e.getCode() != null && e.getCode().equals("2")) {
                    logger.error("Ошибка: нет связи, пробуем переподключиться и пробить чек");
                    printer.reConnect();
                    return doProcessAction(printer, pr);
                }

                if (e.getCode() != null && (e.getCode().equals("81") || e.getCode().equals("177") || e.getCode().equals("175"))) {
                    logger.error("Ошибка: Чек закрыт (код:81), пробуем допечатать");
                    printer.continuePrinting();
                    return doProcessAction(printer, pr);
                }
            }

            // Only AtolCheckPrinter gets the cancel-and-retry for code 82; an
            // AtolServiceCheckPrinter with that code reaches the rethrow.
            if (printer instanceof AtolCheckPrinter) {
                if (e.getCode() != null && e.getCode().equals("82")) {
                    logger.error("Ошибка: Чек открыт (код:81), пробуем отменить");
                    ((AtolCheckPrinter) printer).cancelCheck("Ошибка печати чека");
                    return doProcessAction(printer, pr);
                }
            }
            throw e;
        }
    }

    /**
     * The Result carries success only, no data; an error shows up solely as the thrown
     * ClientException.
     */
    private Result doProcessAction(AbstractCheckPrinter printer, PrintRecord pr) throws ClientException {
        printer.printText(pr);
        return new Result(true);
    }

    @Override
    public String getActionName() {
        return "checkprinter/printText";
    }
}
