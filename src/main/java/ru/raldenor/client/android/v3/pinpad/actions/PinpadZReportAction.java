/*
 * Handles the pinpad/reportZ action. It calls reportZ with no parameters, leaving the request data
 * unread, and returns a Result built with true, with commandCompleted false and the returned
 * string as commandGuid.
 */
package ru.raldenor.client.android.v3.pinpad.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.pinpad.device.AbstractPinpad;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;

public class PinpadZReportAction extends AbstractPinpadAction {

    @Override
    public Result processAction(AbstractPinpad pinpad, ActionRecord request) throws ClientException, IOException {
        Result result = new Result(true);
        result.commandCompleted = false;
        result.commandGuid = pinpad.reportZ();

        return result;
    }

    @Override
    public String getActionName() {
        return "pinpad/reportZ";
    }
}
