/*
 * Receipt text line of type "text" with these defaults: empty text, left alignment, "chars"
 * wrapping, and no double height or width.
 */
package ru.raldenor.client.android.v3.checkprinter.device.atolservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@SuppressWarnings("unused")
@JsonIgnoreProperties(ignoreUnknown = true)
public class TextLineServiceRecord extends LineServiceRecord {

    public String text = "";
    public String alignment = "left";
    public String wrap = "chars";
    public Boolean doubleHeight = false;
    public Boolean doubleWidth = false;

    public TextLineServiceRecord() {
        super("text");
    }
}
