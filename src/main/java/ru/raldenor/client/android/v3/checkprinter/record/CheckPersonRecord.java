/*
 * One person on a check with their item list; CheckCommandRecord.getTotalSum skips persons whose
 * itemList is null.
 */
package ru.raldenor.client.android.v3.checkprinter.record;

import java.util.List;

public class CheckPersonRecord {
    public String name;
    public String comment;
    public List<CheckItemRecord> itemList;
    public String cardNumber;
    public String startTime;
    public Integer minutes;
    public String phone;
}
