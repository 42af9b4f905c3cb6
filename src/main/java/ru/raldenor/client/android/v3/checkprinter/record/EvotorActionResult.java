/*
 * Jackson-mapped result of a device action: an error text, a data map and a success flag that
 * starts as false; unknown JSON fields are ignored.
 */
package ru.raldenor.client.android.v3.checkprinter.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EvotorActionResult {
    public String error;
    public Map<String, Object> data;

    public Boolean isSuccess = false;
}
