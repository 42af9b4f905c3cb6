/*
 * One terminal message split into terminal id, type, id and payload text, plus a lookup of how
 * long to wait after it.
 */
package ru.raldenor.pinpad.eftpos;

public class EftPosCommandRecord {
    public String terminalId;
    public String commandId;
    public String commandType;
    public String data;

    /**
     * Only listed type and id pairs have a wait: type "5" with id "X" gives 15000, while type "5"
     * with id "2" falls through and returns 0.
     */
    public int getNextOutTimeoutInMillis() {
        if ("3".equals(commandType)) {
            if ("1".equals(commandId))
                return 3000;
            else if ("2".equals(commandId))
                return 10000;
        } else if ("5".equals(commandType)) {
            if ("1".equals(commandId))
                return 3000;
            else if ("4".equals(commandId))
                return 3000;
            else if ("X".equals(commandId))
                return 15000;
        } else if ("6".equals(commandType))
        {
            if( "0".equals(commandId))
                return 10000;
        }
        return 0;
    }

}
