/*
 * Collects receipt lines sent by the terminal across several records, keeping the running list
 * under CHECK_BUFFER in the shared result map. A lone carriage return moves the collected lines to
 * CHECK_2. A record whose first character is 1 moves the rest to CHECK_1, marks success and ends
 * the exchange.
 */
package ru.raldenor.pinpad.eftpos.in;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.raldenor.pinpad.eftpos.EftPosCommandRecord;

public class EftPosPrintLineCommand extends EftPosInCommand {

    public EftPosPrintLineCommand() {
        super("3", "2");
    }

    @Override
    public boolean process(EftPosCommandRecord eftPosCommandRecord, Map<String, Object> result) {
        // Empty data ends the exchange without touching the receipts.
        if (eftPosCommandRecord.data == null || eftPosCommandRecord.data.length() == 0) {
            return true;
        }

        String printFlag = eftPosCommandRecord.data.substring(0, 1);
        String line = eftPosCommandRecord.data.substring(1, eftPosCommandRecord.data.length());

        // a lone carriage return closes the first receipt
        if (line.equals("\r")) {
            result.put("CHECK_2", result.get("CHECK_BUFFER"));
            result.put("CHECK_BUFFER", new ArrayList<String>());
        }

        // Each newline-separated part becomes one entry; for example, data 0A\nB appends A and B.
        // A lone carriage return is itself appended to the fresh buffer.
        String[] lines = line.split("\n");
        for (String part : lines) {
            List<String> buffer = (List<String>) result.get("CHECK_BUFFER");
            if (buffer == null) {
                buffer = new ArrayList<String>();
                result.put("CHECK_BUFFER", buffer);
            }
            buffer.add(part);
        }

        boolean finished = "1".equals(printFlag);
        if (finished) {
            // готовим статусы и завершаем
            result.put("CHECK_1", result.get("CHECK_BUFFER"));
            result.put("CHECK_BUFFER", new ArrayList<String>());
            result.put("IS_SUCCESS", true);
        }

        return finished;
    }

    /**
     * Waits 10 seconds between print records.
     */
    @Override
    public int getNextWaitTimeoutInMillis() {
        return 10 * 1000;
    }
}
