/*
 * Signals that online authorisation is needed by placing a fixed display text in the result and
 * returning false so the exchange continues.
 */
package ru.raldenor.pinpad.eftpos.in;

import java.util.Map;

import ru.raldenor.pinpad.eftpos.EftPosCommandRecord;

public class EftPosOnlineAuthRequiredResponseCommand extends EftPosInCommand {
    public EftPosOnlineAuthRequiredResponseCommand() {
        super("5", "3");
    }

    @Override
    public boolean process(EftPosCommandRecord eftPosCommandRecord, Map<String, Object> result) {
        result.put("DISPLAY_MESSAGE", "On-line authorisation required");
        return false;
    }
}
