/*
 * Print line typed QR and centred. The size and weight stay NORMAL from the inherited constructor.
 */
package ru.raldenor.client.android.v3.record.print;

public class QRRecord extends TextLineRecord {

    public QRRecord(String text) {
        super(text);
        this.align = TextLineAlign.CENTER;
        this.type = TextLineType.QR;
    }

}
