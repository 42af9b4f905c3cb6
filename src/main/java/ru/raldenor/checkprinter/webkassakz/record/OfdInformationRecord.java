/*
 * Jackson-mapped code, name and host, nested in both CashboxParametersRecord and ZReportResponse.
 */
package ru.raldenor.checkprinter.webkassakz.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OfdInformationRecord {
    public Integer Code;
    public String Name;
    public String Host;
}
