/*
 * Jackson-bound notification payload carrying only a result type; unknown JSON properties are
 * ignored.
 */
package ru.raldenor.client.android.v3.barcodescanner.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BarcodeScannerNotifyRecord {
    public BarcodeScannerNotifyType type;

}
