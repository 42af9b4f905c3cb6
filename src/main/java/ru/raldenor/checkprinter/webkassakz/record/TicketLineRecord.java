/*
 * Jackson-mapped printable line with order, text value, style and type, listed in
 * TicketPrintFormatResponse.Lines.
 */
package ru.raldenor.checkprinter.webkassakz.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TicketLineRecord {
    public Integer Order;
    public String Value;
    public Integer Style;
    public Integer Type;
}
