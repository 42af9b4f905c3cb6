/*
 * Reads the login status from the record, maps it to success or a failure message with the
 * record's terminal id, and ends the exchange by returning true on every path.
 */
package ru.raldenor.pinpad.eftpos.in;

import java.util.Map;

import ru.raldenor.pinpad.eftpos.EftPosCommandRecord;
import ru.raldenor.pinpad.eftpos.Utils;

public class EftPosLoginResponseCommand extends EftPosInCommand {
    public EftPosLoginResponseCommand() {
        super("3", "1");
    }

    @Override
    public boolean process(EftPosCommandRecord eftPosCommandRecord, Map<String, Object> result) {
        // No data counts as a successful login, and TERMINAL_ID is not recorded in that case.
        if (Utils.isEmpty(eftPosCommandRecord.data)) {
            result.put("IS_SUCCESS", true);
            return true;
        }
        // The status is the second character: 0 is success, 1 means a reconciliation is required,
        // and 2 means the paper has run out. Any other value leaves IS_SUCCESS unset.
        String loginResponse = eftPosCommandRecord.data.substring(1, 2);
        result.put("TERMINAL_ID", eftPosCommandRecord.terminalId);
        if ("0".equals(loginResponse)) {
            result.put("IS_SUCCESS", true);
        } else if ("1".equals(loginResponse)) {
            result.put("IS_SUCCESS", false);
            result.put("ERROR_MESSAGE", "Требуется сделать сверку итогов");
            result.put("ERROR_CODE", "0");
        } else if ("2".equals(loginResponse)) {
            result.put("IS_SUCCESS", false);
            result.put("ERROR_MESSAGE", "Закончилась бумага для печати");
            result.put("ERROR_CODE", "0");
        }
        return true;
    }
}
