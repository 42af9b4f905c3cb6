/*
 * Plain data holder with two public string fields for one scan result.
 */
package ru.raldenor.client.android.v3.barcodescanner.record;

public class BarcodeScannerScanRecord {
    public String scanValue;
    public String bytesHex;

}
