/*
 * One choice in a select list, pairing a stored value with a display title.
 */
package ru.raldenor.client.android.v3.record.config;

public class SelectValueRecord {

    public String title;
    public String value;

    /**
     * Takes value before title, the reverse of the field declaration order.
     */
    public SelectValueRecord(String value, String title) {
        this.value = value;
        this.title = title;
    }

}
