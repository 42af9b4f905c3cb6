/*
 * Top-level receipt data: check number, date strings, table details and a list of person records.
 */
package ru.raldenor.client.android.v3.kitchenprinter.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Jackson skips unknown JSON properties for this class instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KitchenReceiptRecord {

    public Integer checkNum;

    public String dateTime;

    public String tableName;
    public String tableStaffName;
    public String tableStartDateTime;

    public List<KitchenPersonRecord> personList;
}
