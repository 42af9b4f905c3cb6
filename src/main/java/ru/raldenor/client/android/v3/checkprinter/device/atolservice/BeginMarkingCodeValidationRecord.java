/*
 * Request of type "beginMarkingCodeValidation" whose parameters are gathered in an open key-value
 * map; unknown JSON properties are ignored when read.
 */
package ru.raldenor.client.android.v3.checkprinter.device.atolservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
@JsonIgnoreProperties(ignoreUnknown = true)
public class BeginMarkingCodeValidationRecord extends CommonServiceRecord {
    public Map<String, Object> params = new HashMap<>();

    public BeginMarkingCodeValidationRecord() {
        super("beginMarkingCodeValidation");
    }

    /**
     * Puts into a HashMap, so a repeated key overwrites the earlier value.
     */
    public void addParam(String key, Object value) {
        params.put(key, value);
    }
}
