/*
 * Industry data for a check item as four strings, the same shape as IndustryInfoRecord.
 */
package ru.raldenor.client.android.v3.checkprinter.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckItemIndustryInfoRecord {
    public String industryAttribute;
    public String fois;
    public String date;
    public String number;
}
