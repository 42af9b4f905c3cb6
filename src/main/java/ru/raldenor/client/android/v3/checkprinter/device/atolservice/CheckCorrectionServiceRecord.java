/*
 * Correction request with a caller-supplied type, carrying correction basis fields, a taxation
 * type and payments.
 */
package ru.raldenor.client.android.v3.checkprinter.device.atolservice;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class CheckCorrectionServiceRecord extends CommonServiceRecord {

    public String correctionType;
    public String correctionBaseDate;
    public String correctionBaseNumber;

    public String taxationType;
    /**
     * Starts empty so callers can add payments without a null check.
     */
    public List<PaymentServiceRecord> payments = new ArrayList<>();

    public CheckCorrectionServiceRecord(String type) {
        super(type);
    }
}
