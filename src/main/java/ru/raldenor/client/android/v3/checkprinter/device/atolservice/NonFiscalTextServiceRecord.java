/*
 * Request of type "nonFiscal" that collects printable lines in insertion order, with printFooter
 * defaulting to true.
 */
package ru.raldenor.client.android.v3.checkprinter.device.atolservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
@JsonIgnoreProperties(ignoreUnknown = true)
public class NonFiscalTextServiceRecord extends CommonServiceRecord {
    public List<LineServiceRecord> items = new ArrayList<>();
    public Boolean printFooter = true;

    public NonFiscalTextServiceRecord() {
        super("nonFiscal");
    }

    /**
     * Appends a left-aligned text line; wrap and size keep the TextLineServiceRecord defaults, and
     * a null text replaces the empty default.
     */
    public void addLine(String text) {
        TextLineServiceRecord line = new TextLineServiceRecord();
        line.text = text;
        line.alignment = "left";
        items.add(line);
    }
}
