/*
 * Names an action and gives it a display title and a success message. The only constructor sets
 * all three fields.
 */
package ru.raldenor.client.android.v3.record.config;

public class ActionField {

    public String name;
    public String title;
    public String successMessage;

    public ActionField(String name, String title, String successMessage) {
        this.name = name;
        this.title = title;
        this.successMessage = successMessage;
    }

}
