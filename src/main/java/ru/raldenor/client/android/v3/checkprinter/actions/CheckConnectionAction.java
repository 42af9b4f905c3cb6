/*
 * Checks printer connectivity: a failure in checkConnection propagates as an exception, otherwise
 * a successful Result with no data is returned.
 */
package ru.raldenor.client.android.v3.checkprinter.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.checkprinter.device.AbstractCheckPrinter;
import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.services.ConfigService;

public class CheckConnectionAction extends AbstractCheckPrinterAction {
    public CheckConnectionAction(ConfigService configService) {
        super(configService);
    }

    @Override
    public Result processAction(AbstractCheckPrinter checkPrinter, ActionRecord actionRecord)
            throws ClientException, IOException {
        // No shift is started and no retry is attempted, unlike the cash and mark actions.
        checkPrinter.checkConnection();
        return new Result(true);
    }

    @Override
    public String getActionName() {
        return "checkprinter/checkConnection";
    }
}
