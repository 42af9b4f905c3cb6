/*
 * Empty stop request; Jackson skips whatever properties the incoming JSON carries.
 */
package ru.raldenor.client.android.v3.barcodescanner.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BarcodeScannerStopRecord {
}
