/*
 * Holds an amount, RRN and authCode for a payment. Jackson ignores unknown JSON properties when it
 * binds this class.
 */
package ru.raldenor.client.android.v3.pinpad.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PinpadPayRecord {

    public Double amount;
    public String RRN;
    public String authCode;

}
