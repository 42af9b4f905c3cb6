/*
 * Filter selecting check data by document number; unknown JSON fields are ignored.
 */
package ru.raldenor.client.android.v3.checkprinter.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckPrinterCheckDataFilter {
    public Integer docNumber;
}
