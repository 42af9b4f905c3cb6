/*
 * The two outcomes a scanner notification can report.
 */
package ru.raldenor.client.android.v3.barcodescanner.record;

public enum BarcodeScannerNotifyType {
    SUCCESS,
    ERROR
}
