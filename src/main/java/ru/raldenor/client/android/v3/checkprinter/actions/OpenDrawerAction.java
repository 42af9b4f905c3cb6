/*
 * Opens the cash drawer on a check printer and retries once after certain device error codes.
 * processAction calls doProcessAction, which calls openDrawer, without parsing the record data. If
 * the first attempt throws a ClientException, the catch block chooses reconnect, continue printing
 * or cancel by printer class and code, then calls doProcessAction again outside the try, so a
 * second failure goes to the caller.
 */
package ru.raldenor.client.android.v3.checkprinter.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.checkprinter.device.AbstractCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolServiceCheckPrinter;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.services.ConfigService;

public class OpenDrawerAction extends AbstractCheckPrinterAction {
    public OpenDrawerAction(ConfigService configService) {
        super(configService);
    }

    @Override
    public Result processAction(final AbstractCheckPrinter checkPrinter, final ActionRecord record) throws ClientException, IOException {
        // The drawer command needs only the printer, so doProcessAction takes no payload from the
        // record.
        try {
            return doProcessAction(checkPrinter);
        } catch (final ClientException clientException) {
            // Codes 1 and 2 lead to reConnect, codes 81, 177 and 175 lead to continuePrinting, for
            // either Atol printer class; a null code matches nothing.
            if (checkPrinter instanceof AtolCheckPrinter || checkPrinter instanceof AtolServiceCheckPrinter) {
                if (clientException.getCode() != null && clientException.getCode().equals("1")) {
                    logger.error("Ошибка: соединение не установнено, пробуем переподключиться и пробить чек");
                    checkPrinter.reConnect();
                    // Not wrapped in a try, so a repeated failure propagates and the drawer is
                    // tried at most twice.
                    return doProcessAction(checkPrinter);
                }
                if (clientException.getCode() != null && clientException.getCode().equals("2")) {
                    logger.error("Ошибка: нет связи, пробуем переподключиться и пробить чек");
                    checkPrinter.reConnect();
                    return doProcessAction(checkPrinter);
                }
                if (clientException.getCode() != null && (clientException.getCode().equals("81") || clientException.getCode().equals("177") || clientException.getCode().equals("175"))) {
                    logger.error("Ошибка: Чек закрыт (код:81), пробуем допечатать");
                    checkPrinter.continuePrinting();
                    return doProcessAction(checkPrinter);
                }
            }
            // Code 82 is handled only for AtolCheckPrinter, which the cast to cancelCheck needs;
            // other printers rethrow it.
            if (checkPrinter instanceof AtolCheckPrinter) {
                if (clientException.getCode() != null && clientException.getCode().equals("82")) {
                    logger.error("Ошибка: Чек открыт (код:81), пробуем отменить");
                    ((AtolCheckPrinter) checkPrinter).cancelCheck("Ошибка печати чека");
                    return doProcessAction(checkPrinter);
                }
            }
            // Any unmatched case, such as a non-Atol printer, rethrows the original exception.
            throw clientException;
        }
    }

    private Result doProcessAction(final AbstractCheckPrinter checkPrinter) throws ClientException {
        checkPrinter.openDrawer();
        return new Result(true);
    }

    @Override
    public String getActionName() {
        return "checkprinter/openDrawer";
    }
}
