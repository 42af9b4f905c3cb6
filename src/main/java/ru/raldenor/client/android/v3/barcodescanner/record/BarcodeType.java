package ru.raldenor.client.android.v3.barcodescanner.record;

/**
 * Each constant carries a fixed int code that getCode returns; changing a code changes the value
 * consumers receive.
 */
public enum BarcodeType {
    CODE_128(1),
    CODE_39(2),
    CODE_93(4),
    EAN_13(32),
    UPC_A(512),
    UPC_E(1024),
    QR_CODE(256),
    PDF417(2048),
    DATA_MATRIX(16);

    private int code;

    BarcodeType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
