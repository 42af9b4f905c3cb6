/*
 * Runs the "checkprinter/reportZ" action, which closes the shift with a Z-report. It parses the
 * action data into a ReportCommandRecord and sends it to the check printer device. Printers that
 * implement AsyncPrinter only queue the command, and the result returns that command's guid with
 * completion unset. Other printers run the report synchronously through doProcessAction, which
 * also saves the printer's last document number. For the two Atol device types, some
 * ClientException codes lead to one recovery step (reconnect, continue printing or cancel the
 * check) and then one repeat of the report.
 */
package ru.raldenor.client.android.v3.checkprinter.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.checkprinter.device.AbstractCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AsyncPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolServiceCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.record.ReportCommandRecord;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.services.ConfigService;
import ru.raldenor.client.android.v3.utils.Utils;

/**
 * Снятие z-отчета
 */
public class ZReportAction extends AbstractCheckPrinterAction {

    public ZReportAction(ConfigService config) {
        super(config);
    }

    @Override
    public Result processAction(AbstractCheckPrinter device, ActionRecord input) throws ClientException, IOException {
        // The parsed record is kept and passed again unchanged to any retry below.
        ReportCommandRecord zReport = Utils.parseMessage(input.data, ReportCommandRecord.class);
        Result result = new Result(true);
        // An async printer returns before anything is printed, so the ZReportRecord from reportZ
        // is dropped and result.data stays unset. Callers have to follow the command through
        // commandGuid instead.
        if (device instanceof AsyncPrinter) {
            device.reportZ(zReport);
            result.commandCompleted = false;
            result.commandGuid = ((AsyncPrinter) device).getLastCommandGuid();
        } else {
            try {
                result = doProcessAction(device, zReport);
            } catch (ClientException e) {
                // Each recovery branch repeats the report with a call outside this try block. If
                // that second attempt fails, its exception goes straight to the caller and there
                // is no further retry.
                if (device instanceof AtolCheckPrinter || device instanceof AtolServiceCheckPrinter) {
                    if (e.getCode() != null && e.getCode().equals("73")) {
                        throw new ClientException(e.getCode(), "Z-отчет уже был распечатан. Второй раз подряд его не сделать. Если бумажный вариант не допечатался, найти его можно в электронном виде в своем ОФД");
                    }
                    if (e.getCode() != null && e.getCode().equals("1")) {
                        logger.error("Ошибка: соединение не установнено, пробуем переподключиться и пробить чек");
                        device.reConnect();
                        return doProcessAction(device, zReport);
                    }
                    if (e.getCode() != null && e.getCode().equals("2")) {
                        logger.error("Ошибка: нет связи, пробуем переподключиться и пробить чек");
                        device.reConnect();
                        return doProcessAction(device, zReport);
                    }
                    if (e.getCode() != null && (e.getCode().equals("81") || e.getCode().equals("177") || e.getCode().equals("175"))) {
                        logger.error("Ошибка: Чек закрыт (код:81), пробуем допечатать");
                        device.continuePrinting();
                        return doProcessAction(device, zReport);
                    }
                }
                // Code "82" is handled only for AtolCheckPrinter, because only that type offers
                // cancelCheck. Any other code, and any non-Atol device, rethrows the original
                // exception.
                if (device instanceof AtolCheckPrinter && e.getCode() != null && e.getCode().equals("82")) {
                    logger.error("Ошибка: Чек открыт (код:81), пробуем отменить");
                    ((AtolCheckPrinter) device).cancelCheck("Ошибка печати чека");
                    return doProcessAction(device, zReport);
                } else {
                    throw e;
                }
            }
        }
        return result;
    }

    private Result doProcessAction(AbstractCheckPrinter device, ReportCommandRecord zReport) throws ClientException {
        Result result = new Result(true);
        // On a printer that does not override reportZ, this call throws, so
        // saveLastDocNumFromPrinter runs only after a report succeeds.
        result.data = device.reportZ(zReport);
        saveLastDocNumFromPrinter(device);
        return result;
    }

    @Override
    public String getActionName() {
        return "checkprinter/reportZ";
    }

}
