/*
 * Maps each supported barcode symbology to its ML Kit Barcode format constant, so an enum value
 * named in a start request can become the integer format ML Kit works with.
 */
package ru.raldenor.client.android.v3.barcodescanner.record;

import com.google.mlkit.vision.barcode.common.Barcode;

public enum BarcodeType {
    CODE_128(Barcode.FORMAT_CODE_128),
    CODE_39(Barcode.FORMAT_CODE_39),
    CODE_93(Barcode.FORMAT_CODE_93),
    EAN_13(Barcode.FORMAT_EAN_13),
    UPC_A(Barcode.FORMAT_UPC_A),
    UPC_E(Barcode.FORMAT_UPC_E),
    QR_CODE(Barcode.FORMAT_QR_CODE),
    PDF417(Barcode.FORMAT_PDF417),
    DATA_MATRIX(Barcode.FORMAT_DATA_MATRIX);

    private int code;

    BarcodeType(int code) {
        this.code = code;
    }

    /**
     * Returns the Barcode.FORMAT_* constant given to this constant's constructor.
     */
    public int getCode() {
        return code;
    }

}
