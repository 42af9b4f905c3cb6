/*
 * Base of the request records: holds the type string given to the constructor and an optional
 * operator, null until assigned.
 */
package ru.raldenor.client.android.v3.checkprinter.device.atolservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@SuppressWarnings({"CanBeFinal", "WeakerAccess", "unused"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommonServiceRecord {

    public String type;
    public OperatorServiceRecord operator;

    public CommonServiceRecord(String type) {
        this.type = type;
    }

}
