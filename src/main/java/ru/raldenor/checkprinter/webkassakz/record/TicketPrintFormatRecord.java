/*
 * Jackson-mapped print-format request extending OperationRecord; two fields are lowercase, so
 * under default naming their JSON keys start lowercase too.
 */
package ru.raldenor.checkprinter.webkassakz.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TicketPrintFormatRecord extends OperationRecord {
    public String externalCheckNumber;
    public Integer paperKind;
    public Boolean IsDuplicate;
}
