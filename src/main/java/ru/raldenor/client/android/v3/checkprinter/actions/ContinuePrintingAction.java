/*
 * Handles the checkprinter/continuePrinting action by calling continuePrinting on the given
 * printer and reporting success. The action data is not read, and any exception from the printer
 * propagates with no reconnect or retry, unlike the other check printer actions.
 */
package ru.raldenor.client.android.v3.checkprinter.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.checkprinter.device.AbstractCheckPrinter;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.services.ConfigService;

public class ContinuePrintingAction extends AbstractCheckPrinterAction {
	public ContinuePrintingAction(ConfigService configService) {
		super(configService);
	}

	@Override
	public Result processAction(AbstractCheckPrinter checkPrinter, ActionRecord action) throws ClientException, IOException {
		checkPrinter.continuePrinting();
		return new Result(true);
	}

	@Override
	public String getActionName() {
		return "checkprinter/continuePrinting";
	}
}
