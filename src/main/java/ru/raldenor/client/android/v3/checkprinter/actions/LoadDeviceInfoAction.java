/*
 * Handles the checkprinter/loadDeviceInfo action by having the printer load its device info from
 * its own settings record. The action data is ignored, the result carries no data, and failures
 * propagate without the reconnect-and-retry handling the other check printer actions use.
 */
package ru.raldenor.client.android.v3.checkprinter.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.checkprinter.device.AbstractCheckPrinter;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.services.ConfigService;

public class LoadDeviceInfoAction extends AbstractCheckPrinterAction {
	public LoadDeviceInfoAction(ConfigService configService) {
		super(configService);
	}

	@Override
	public Result processAction(AbstractCheckPrinter checkPrinter, ActionRecord action) throws ClientException, IOException {
		checkPrinter.loadDeviceInfo(checkPrinter.getSettingsRecord());
		return new Result(true);
	}

	@Override
	public String getActionName() {
		return "checkprinter/loadDeviceInfo";
	}
}
