/*
 * Describes one receipt line of type "additionalAttribute" that carries a value string, with print
 * defaulting to true.
 */
package ru.raldenor.client.android.v3.checkprinter.device.atolservice;

@SuppressWarnings("unused")
public class AdditionalInfoLineRecord extends LineServiceRecord {

    public Boolean print = true;
    public String value;

    public AdditionalInfoLineRecord(String value) {
        super("additionalAttribute");
        this.value = value;
    }
}
