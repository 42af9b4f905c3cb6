/*
 * Four plain string fields describing industry data for a position line.
 */
package ru.raldenor.client.android.v3.checkprinter.device.atolservice;

public class IndustryInfoRecord {
    public String industryAttribute;
    public String fois;
    public String date;
    public String number;
}
