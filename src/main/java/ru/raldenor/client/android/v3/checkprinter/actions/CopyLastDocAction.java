/*
 * Handles the checkprinter/copyLastDoc action by asking the printer for a document copy. The
 * action data becomes a ReportCommandRecord, and doProcessAction picks the copy call from the
 * fields that record carries. A ClientException from either Atol printer class is matched by code
 * and answered with one reconnect, continue-printing or (AtolCheckPrinter only) cancel step. The
 * copy is then tried once more. Any other failure is rethrown.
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

public class CopyLastDocAction extends AbstractCheckPrinterAction {
	public CopyLastDocAction(ConfigService configService) {
		super(configService);
	}

	@Override
	public Result processAction(AbstractCheckPrinter checkPrinter, ActionRecord action) throws ClientException, IOException {
		// Parsed before the try, so the retry reuses this record and a failure while parsing
		// bypasses the recovery.
		final ReportCommandRecord copyCommandRecord = Utils.parseMessage(action.data, ReportCommandRecord.class);

		try {
			return doProcessAction(checkPrinter, copyCommandRecord);
		} catch (ClientException e) {
            // Each recovery branch retries once with no further catch, so if the retry fails too,
            // that exception reaches the caller.
            if(checkPrinter instanceof AtolCheckPrinter || checkPrinter instanceof AtolServiceCheckPrinter) {
                //проверка на ошибку соединения
                if(e.getCode() != null && e.getCode().equals("1")) {
                    logger.error("Ошибка: соединение не установнено, пробуем переподключиться и пробить чек");
                    checkPrinter.reConnect();
                    return doProcessAction(checkPrinter, copyCommandRecord);
                }

                //проверка на ошибку соединения
                if(e.getCode() != null && e.getCode().equals("2")) {
                    logger.error("Ошибка: нет связи, пробуем переподключиться и пробить чек");
                    checkPrinter.reConnect();
                    return doProcessAction(checkPrinter, copyCommandRecord);
                }

                //проверка на ошибку закрыт чек
                if(e.getCode() != null && (e.getCode().equals("81") || e.getCode().equals("177") || e.getCode().equals("175"))) {
                    logger.error("Ошибка: Чек закрыт (код:81), пробуем допечатать");
                    checkPrinter.continuePrinting();
                    return doProcessAction(checkPrinter, copyCommandRecord);
                }
            }
            //проверка на ошибку открыт чек
            if(checkPrinter instanceof AtolCheckPrinter) {
                if (e.getCode() != null && e.getCode().equals("82")) {
                    logger.error("Ошибка: Чек открыт (код:81), пробуем отменить");
                    ((AtolCheckPrinter)checkPrinter).cancelCheck("Ошибка печати чека");
                    return doProcessAction(checkPrinter, copyCommandRecord);
                }
            }

            throw e;
		}
	}

	/**
	 * Selection order matters: docNumber wins over checkGuid, and checkGuid wins over copying the
	 * last document. For example, a record with both docNumber and checkGuid set copies by number
	 * and ignores the GUID, while one with neither copies the last document.
	 */
	private Result doProcessAction(AbstractCheckPrinter checkPrinter, ReportCommandRecord copyCommandRecord) throws ClientException {
		if (copyCommandRecord.docNumber != null) {
			checkPrinter.copyDocByDocNumber(copyCommandRecord);
		} else if (copyCommandRecord.checkGuid != null) {
			checkPrinter.copyDocByGuid(copyCommandRecord);
		} else {
			checkPrinter.copyLastDoc(copyCommandRecord);
		}
		// Success is reported only when the chosen copy call returned without throwing.
		return new Result(true);
	}

	@Override
	public String getActionName() {
		return "checkprinter/copyLastDoc";
	}

}
