/*
 * Selects whether a line prints as plain text or as a QR code, which QRRecord sets.
 */
package ru.raldenor.client.android.v3.record.print;

public enum TextLineType {

	TEXT, QR

}
