/*
 * Turns a terminal error record into a failed result with ERROR_TITLE, ERROR_CODE and
 * ERROR_MESSAGE, and returns true to end the exchange.
 */
package ru.raldenor.pinpad.eftpos.in;

import java.util.Map;

import ru.raldenor.pinpad.eftpos.EftPosCommandRecord;

public class EftPosErrorInCommand extends EftPosInCommand {
    public EftPosErrorInCommand() {
        super("5", "X");
    }

    @Override
    public boolean process(EftPosCommandRecord eftPosCommandRecord, Map<String, Object> result) {
        String ERROR_CODE = null;
        String ERROR_MESSAGE = "Неизвестная ошибка";

        // Data must be longer than two characters. Otherwise the code stays null and the generic
        // unknown-error text is kept, so a bare two-character code such as 05 is not reported.
        if (eftPosCommandRecord.data != null && eftPosCommandRecord.data.length() > 2) {
            // two-character error code followed by the message text
            ERROR_CODE = eftPosCommandRecord.data.substring(0, 2);
            ERROR_MESSAGE = eftPosCommandRecord.data.substring(2, eftPosCommandRecord.data.length());
        }
        result.put("ERROR_TITLE", "Ответ терминала");
        result.put("ERROR_CODE", ERROR_CODE);
        result.put("ERROR_MESSAGE", ERROR_MESSAGE);
        result.put("IS_SUCCESS", false);
        return true;
    }
}
