/*
 * Jackson-mapped print layout made of TicketLineRecord lines, each carrying its own Order value.
 */
package ru.raldenor.checkprinter.webkassakz.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TicketPrintFormatResponse {
    public List<TicketLineRecord> Lines;
}
