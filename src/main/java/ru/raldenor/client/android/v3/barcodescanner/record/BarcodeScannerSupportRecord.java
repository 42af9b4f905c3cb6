/*
 * Two capability flags for the scanner, both false unless a caller sets them.
 */
package ru.raldenor.client.android.v3.barcodescanner.record;

public class BarcodeScannerSupportRecord {
    public Boolean needStartEnd;
    public Boolean notify;

    public BarcodeScannerSupportRecord() {
        needStartEnd = false;
        notify = false;
    }
}
