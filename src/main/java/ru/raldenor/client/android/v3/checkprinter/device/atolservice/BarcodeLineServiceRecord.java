/*
 * Receipt line of type "barcode"; barcode, alignment, barcodeType and scale stay null until the
 * caller sets them.
 */
package ru.raldenor.client.android.v3.checkprinter.device.atolservice;

@SuppressWarnings("unused")
public class BarcodeLineServiceRecord extends LineServiceRecord {
    public String barcode;
    public String alignment;
    public String barcodeType;
    public Integer scale;

    public BarcodeLineServiceRecord() {
        super("barcode");
    }
}
