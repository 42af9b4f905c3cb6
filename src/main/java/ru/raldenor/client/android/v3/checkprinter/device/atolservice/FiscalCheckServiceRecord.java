/*
 * Request for a fiscal receipt with a caller-chosen type: item lines, payments, extra lines before
 * and after the items, and taxation, client, company and correction data.
 */
package ru.raldenor.client.android.v3.checkprinter.device.atolservice;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class FiscalCheckServiceRecord extends CommonServiceRecord {

    /**
     * Defaults to true; electronically has no default and stays null until set.
     */
    public Boolean ignoreNonFiscalPrintErrors = true;

    /**
     * The lists start empty and accept any LineServiceRecord subtype.
     */
    public List<LineServiceRecord> items = new ArrayList<>();
    public List<PaymentServiceRecord> payments = new ArrayList<>();

    public List<LineServiceRecord> preItems = new ArrayList<>();
    public List<LineServiceRecord> postItems = new ArrayList<>();

    public String taxationType;

    public ClientInfoServiceRecord clientInfo;
    public String paymentsPlace;
    public String paymentsAddress;
    public CompanyInfoServiceRecord companyInfo;

    public String correctionType;
    public String correctionBaseDate;
    public String correctionBaseNumber;
    public Boolean electronically;

    public FiscalCheckServiceRecord(String type) {
        super(type);
    }
}
