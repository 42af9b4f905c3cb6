/*
 * Holds an operator's name and vatin, attached to requests through CommonServiceRecord; unknown
 * JSON properties are ignored.
 */
package ru.raldenor.client.android.v3.checkprinter.device.atolservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@SuppressWarnings({"CanBeFinal", "unused"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class OperatorServiceRecord {
    public String name;
    public String vatin;
}
