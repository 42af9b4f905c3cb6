/*
 * Jackson-mapped record holding one code string; unknown JSON fields are ignored.
 */
package ru.raldenor.client.android.v3.checkprinter.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FNCloseRecord {
    public String code;
}
