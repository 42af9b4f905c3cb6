/*
 * Sends registration data, parsed as an FNRegistrationRecord, to the printer and then saves the
 * last document number via saveLastDocNumFromPrinter. There is no async branch: every printer runs
 * doProcessAction directly. Atol printers get one retry after a recovery step: reconnect for codes
 * 1 and 2, continuePrinting for 81, 175 and 177, and cancelCheck for 82 on AtolCheckPrinter only.
 * Other codes, a null code and a failing retry are rethrown.
 */
package ru.raldenor.client.android.v3.checkprinter.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.checkprinter.device.AbstractCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolServiceCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.record.FNRegistrationRecord;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.services.ConfigService;
import ru.raldenor.client.android.v3.utils.Utils;

public class SaveRegistrationAction extends AbstractCheckPrinterAction {
    public SaveRegistrationAction(ConfigService configService) {
        super(configService);
    }

    @Override
    public Result processAction(AbstractCheckPrinter printer, ActionRecord action) throws ClientException, IOException {
        FNRegistrationRecord record = Utils.parseMessage(action.data, FNRegistrationRecord.class);
        try {
            // A retry repeats both the registration and the number save, since both live in
            // doProcessAction.
            return doProcessAction(printer, record);
        } catch (ClientException e) {
            if (printer instanceof AtolCheckPrinter || printer instanceof AtolServiceCheckPrinter) {
                if (e.getCode() != null && e.getCode().equals("1")) {
                    logger.error("Ошибка: соединение не установнено, пробуем переподключиться и пробить чек");
                    printer.reConnect();
                    return doProcessAction(printer, record);
                }

                if (e.getCode() != null && e.getCode().equals("2")) {
                    logger.error("Ошибка: нет связи, пробуем переподключиться и пробить чек");
                    printer.reConnect();
                    return doProcessAction(printer, record);
                }

                if (e.getCode() != null && (e.getCode().equals("81") || e.getCode().equals("177") || e.getCode().equals("175"))) {
                    logger.error("Ошибка: Чек закрыт (код:81), пробуем допечатать");
                    printer.continuePrinting();
                    return doProcessAction(printer, record);
                }
            }

            // The cast limits the code 82 cancel-and-retry to AtolCheckPrinter.
            if (printer instanceof AtolCheckPrinter) {
                if (e.getCode() != null && e.getCode().equals("82")) {
                    logger.error("Ошибка: Чек открыт (код:81), пробуем отменить");
                    ((AtolCheckPrinter) printer).cancelCheck("Ошибка печати чека");
                    return doProcessAction(printer, record);
                }
            }
            throw e;
        }
    }

    /**
     * saveLastDocNumFromPrinter runs only after saveRegistration returns; if registration throws,
     * the stored number is left as it was.
     */
    private Result doProcessAction(AbstractCheckPrinter printer, FNRegistrationRecord record) throws ClientException {
        printer.saveRegistration(record);

        saveLastDocNumFromPrinter(printer);

        return new Result(true);
    }

    @Override
    public String getActionName() {
        return "checkprinter/saveRegistration";
    }
}
