/*
 * Handles the checkprinter/closeFN action. It parses the action data into a close record, calls
 * closeFN on the printer and, once that returns, stores null through saveLastDocNum. A
 * ClientException from either Atol printer class is matched on its code. The action then takes one
 * recovery step (reconnect, continue printing or, for AtolCheckPrinter only, cancel the open
 * check) and retries once. A null or unmatched code, or any other printer type, rethrows the
 * exception.
 */
package ru.raldenor.client.android.v3.checkprinter.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.checkprinter.device.AbstractCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.device.AtolServiceCheckPrinter;
import ru.raldenor.client.android.v3.checkprinter.record.FNCloseRecord;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.services.ConfigService;
import ru.raldenor.client.android.v3.utils.Utils;

public class CloseFNAction extends AbstractCheckPrinterAction {
	public CloseFNAction(ConfigService configService) {
		super(configService);
	}

	@Override
	public Result processAction(AbstractCheckPrinter checkPrinter, ActionRecord action) throws ClientException, IOException {

		// Parsed once, before the try, so a retry reuses the same record and anything thrown while
		// parsing skips the recovery below.
		final FNCloseRecord fnCloseRecord = Utils.parseMessage(action.data, FNCloseRecord.class);
		try {
			return doProcessAction(checkPrinter, fnCloseRecord);
		} catch (ClientException e) {
            // Recovery applies to both Atol printer classes. Each branch retries doProcessAction
            // once outside any try, so a second failure reaches the caller unchanged.
            if(checkPrinter instanceof AtolCheckPrinter || checkPrinter instanceof AtolServiceCheckPrinter) {
                //проверка на ошибку соединения
                if(e.getCode() != null && e.getCode().equals("1")) {
                    logger.error("Ошибка: соединение не установнено, пробуем переподключиться и пробить чек");
                    checkPrinter.reConnect();
                    return doProcessAction(checkPrinter, fnCloseRecord);
                }
                //проверка на ошибку соединения
                if(e.getCode() != null && e.getCode().equals("2")) {
                    logger.error("Ошибка: нет связи, пробуем переподключиться и пробить чек");
                    checkPrinter.reConnect();
                    return doProcessAction(checkPrinter, fnCloseRecord);
                }
                //проверка на ошибку закрыт чек
                if(e.getCode() != null && (e.getCode().equals("81") || e.getCode().equals("177") || e.getCode().equals("175"))) {
                    logger.error("Ошибка: Чек закрыт (код:81), пробуем допечатать");
                    checkPrinter.continuePrinting();
                    return doProcessAction(checkPrinter, fnCloseRecord);
                }
            }
            //проверка на ошибку открыт чек
            if(checkPrinter instanceof AtolCheckPrinter) {
                if (e.getCode() != null && e.getCode().equals("82")) {
                    logger.error("Ошибка: Чек открыт (код:81), пробуем отменить");
                    ((AtolCheckPrinter)checkPrinter).cancelCheck("Ошибка печати чека");
                    return doProcessAction(checkPrinter, fnCloseRecord);
                }
            }
			throw e;
		}
	}

	private Result doProcessAction(AbstractCheckPrinter checkPrinter, FNCloseRecord fnCloseRecord) throws ClientException {
		checkPrinter.closeFN(fnCloseRecord);
		// Runs only after closeFN returns without throwing, so a failed close never reaches this
		// store.
		saveLastDocNum(configService, null);
		return new Result(true);
	}

	@Override
	public String getActionName() {
		return "checkprinter/closeFN";
	}
}
