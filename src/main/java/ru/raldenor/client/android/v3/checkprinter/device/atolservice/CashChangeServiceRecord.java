/*
 * Request carrying a cash sum; its type string is whatever the caller passes, since the
 * constructor forwards it unchanged.
 */
package ru.raldenor.client.android.v3.checkprinter.device.atolservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@SuppressWarnings("unused")
@JsonIgnoreProperties(ignoreUnknown = true)
public class CashChangeServiceRecord extends CommonServiceRecord {
    public Double cashSum;

    public CashChangeServiceRecord(String type) {
        super(type);
    }
}
