/*
 * Acknowledges the terminal's initial response by putting a fixed display text into the result and
 * returning false so the exchange goes on.
 */
package ru.raldenor.pinpad.eftpos.in;

import java.util.Map;

import ru.raldenor.pinpad.eftpos.EftPosCommandRecord;

public class EftPosInitialResponseCommand extends EftPosInCommand {
    public EftPosInitialResponseCommand() {
        super("5", "0");
    }

    @Override
    public boolean process(EftPosCommandRecord eftPosCommandRecord, Map<String, Object> result) {
        result.put("DISPLAY_MESSAGE", "Initial response");
        return false;
    }
}
