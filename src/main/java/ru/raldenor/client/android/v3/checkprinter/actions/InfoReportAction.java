/*
 * Handles the checkprinter/infoReport action by asking the printer for an info report with a null
 * argument and reporting success. The action data is not read. A ClientException from either Atol
 * printer class is matched by code and met with one reconnect, continue-printing or cancel step,
 * then a single rerun of the report. Any other failure is rethrown.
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

public class InfoReportAction extends AbstractCheckPrinterAction {
	public InfoReportAction(ConfigService configService) {
		super(configService);
	}

	@Override
	public Result processAction(AbstractCheckPrinter checkPrinter, ActionRecord action) throws ClientException, IOException {
		try {
			return doProcessAction(checkPrinter);
		} catch (ClientException e) {
            // A code of "1" or "2" triggers reConnect(), and codes "81", "177" and "175" trigger
            // continuePrinting(). Each branch then reruns the report once, and a failure of that
            // rerun propagates.
            if(checkPrinter instanceof AtolCheckPrinter || checkPrinter instanceof AtolServiceCheckPrinter) {
                //проверка на ошибку соединения
                if(e.getCode() != null && e.getCode().equals("1")) {
                    logger.error("Ошибка: соединение не установнено, пробуем переподключиться и пробить чек");
                    checkPrinter.reConnect();
                    return doProcessAction(checkPrinter);
                }

                //проверка на ошибку соединения
                if(e.getCode() != null && e.getCode().equals("2")) {
                    logger.error("Ошибка: нет связи, пробуем переподключиться и пробить чек");
                    checkPrinter.reConnect();
                    return doProcessAction(checkPrinter);
                }

                //проверка на ошибку закрыт чек
                if(e.getCode() != null && (e.getCode().equals("81") || e.getCode().equals("177") || e.getCode().equals("175"))) {
                    logger.error("Ошибка: Чек закрыт (код:81), пробуем допечатать");
                    checkPrinter.continuePrinting();
                    return doProcessAction(checkPrinter);
                }
            }
            //проверка на ошибку открыт чек
            if(checkPrinter instanceof AtolCheckPrinter) {
                if (e.getCode() != null && e.getCode().equals("82")) {
                    logger.error("Ошибка: Чек открыт (код:81), пробуем отменить");
                    ((AtolCheckPrinter)checkPrinter).cancelCheck("Ошибка печати чека");
                    return doProcessAction(checkPrinter);
                }
            }
            throw e;
        }
	}

	/**
	 * The result is built without using anything from infoReport, so it carries only the success
	 * flag.
	 */
	private Result doProcessAction(AbstractCheckPrinter checkPrinter) throws ClientException {
		checkPrinter.infoReport(null);
		return new Result(true);
	}

	@Override
	public String getActionName() {
		return "checkprinter/infoReport";
	}
}
