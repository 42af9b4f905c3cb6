/*
 * Base of receipt lines; the type string names the line kind for each subclass.
 */
package ru.raldenor.client.android.v3.checkprinter.device.atolservice;

@SuppressWarnings({"CanBeFinal", "WeakerAccess", "unused"})
public class LineServiceRecord {
    public String type;

    public LineServiceRecord(String type) {
        this.type = type;
    }
}
