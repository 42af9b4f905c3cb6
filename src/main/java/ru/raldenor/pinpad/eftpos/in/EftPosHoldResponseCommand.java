/*
 * Accepts a hold response without touching the result map and returns false, so the exchange
 * continues with the default 30-second wait.
 */
package ru.raldenor.pinpad.eftpos.in;

import java.util.Map;

import ru.raldenor.pinpad.eftpos.EftPosCommandRecord;

public class EftPosHoldResponseCommand extends EftPosInCommand {
    public EftPosHoldResponseCommand() {
        super("5", "5");
    }

    @Override
    public boolean process(EftPosCommandRecord eftPosCommandRecord, Map<String, Object> result) {
        return false;
    }
}
