/*
 * Prints an X report described by a ReportCommandRecord and answers with a bare success Result.
 * Every printer, async or not, goes through doProcessAction directly. On an Atol printer a
 * ClientException triggers one recovery step and one retry: reconnect for codes 1 and 2,
 * continuePrinting for 81, 175 and 177, and cancelCheck for 82 on AtolCheckPrinter only. Other
 * codes and a second failure are rethrown.
 */
package ru.raldenor.client.android.v3.checkprinter.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.checkprinter.device.AbstractCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolServiceCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.record.ReportCommandRecord;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.services.ConfigService;
import ru.raldenor.client.android.v3.utils.Utils;

public class XReportAction extends AbstractCheckPrinterAction {


    public XReportAction(ConfigService configService) {
        super(configService);
    }

    @Override
    public Result processAction(AbstractCheckPrinter printer, ActionRecord action) throws ClientException, IOException {
        logger.info("X REPORT ACTION 1");
        ReportCommandRecord reportRecord = Utils.parseMessage(action.data, ReportCommandRecord.class);

        try {
            return doProcessAction(printer, reportRecord);
        } catch (ClientException e) {
            if (printer instanceof AtolCheckPrinter || printer instanceof AtolServiceCheckPrinter) {
                if (e.getCode() != null && e.getCode().equals("1")) {
                    logger.error("Ошибка: соединение не установнено, пробуем переподключиться и пробить чек");
                    printer.reConnect();
                    return doProcessAction(printer, reportRecord);
                }

                if (e.getCode() != null && e.getCode().equals("2")) {
                    logger.error("Ошибка: нет связи, пробуем переподключиться и пробить чек");
                    printer.reConnect();
                    return doProcessAction(printer, reportRecord);
                }

                if (e.getCode() != null && (e.getCode().equals("81") || e.getCode().equals("177") || e.getCode().equals("175"))) {
                    logger.error("Ошибка: Чек закрыт (код:81), пробуем допечатать");
                    printer.continuePrinting();
                    return doProcessAction(printer, reportRecord);
                }
            }

            // The cast limits the code 82 cancel-and-retry to AtolCheckPrinter.
            if (printer instanceof AtolCheckPrinter) {
                if (e.getCode() != null && e.getCode().equals("82")) {
                    logger.error("Ошибка: Чек открыт (код:81), пробуем отменить");
                    ((AtolCheckPrinter) printer).cancelCheck("Ошибка печати чека");
                    return doProcessAction(printer, reportRecord);
                }
            }
            throw e;
        }
    }

    /**
     * The Result carries no report data, only success; any failure surfaces as the ClientException
     * handled by the caller above.
     */
    private Result doProcessAction(AbstractCheckPrinter printer, ReportCommandRecord reportRecord) throws ClientException {
        printer.reportX(reportRecord);
        return new Result(true);
    }

    @Override
    public String getActionName() {
        return "checkprinter/reportX";
    }
}
