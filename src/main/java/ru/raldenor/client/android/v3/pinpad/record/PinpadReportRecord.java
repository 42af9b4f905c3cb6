/*
 * Pairs a string referenceNumber with a boxed receiptNumber. Jackson ignores unknown JSON
 * properties when it binds this class.
 */
package ru.raldenor.client.android.v3.pinpad.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PinpadReportRecord {

    public String referenceNumber;
    public Integer receiptNumber;

}
