/*
 * Handles the pinpad/copyLastDoc action. The request data becomes a PinpadReportRecord for
 * copyLastDoc, and the reply is a Result built with true, marked not completed, whose commandGuid
 * is what the pinpad returned.
 */
package ru.raldenor.client.android.v3.pinpad.actions;

import java.io.IOException;

import ru.raldenor.client.android.v3.main.ClientException;
import ru.raldenor.client.android.v3.pinpad.device.AbstractPinpad;
import ru.raldenor.client.android.v3.pinpad.record.PinpadReportRecord;
import ru.raldenor.client.android.v3.record.ActionRecord;
import ru.raldenor.client.android.v3.record.Result;
import ru.raldenor.client.android.v3.utils.Utils;

public class PinpadLastDocAction extends AbstractPinpadAction {

    @Override
    public Result processAction(AbstractPinpad pinpad, ActionRecord request) throws ClientException, IOException {
        // Takes the same report record type as the other copy and report actions, and a parse
        // failure propagates from here.
        PinpadReportRecord parameters = Utils.parseMessage(request.data, PinpadReportRecord.class);

        Result result = new Result(true);
        result.commandCompleted = false;
        result.commandGuid = pinpad.copyLastDoc(parameters);

        return result;
    }

    @Override
    public String getActionName() {
        return "pinpad/copyLastDoc";
    }
}
