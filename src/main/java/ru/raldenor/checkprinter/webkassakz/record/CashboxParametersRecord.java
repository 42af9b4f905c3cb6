/*
 * Jackson-mapped cashbox description with identifying numbers, an address and a nested
 * OfdInformationRecord; CheckOperationResponse embeds it as its Cashbox field.
 */
package ru.raldenor.checkprinter.webkassakz.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CashboxParametersRecord {
    public String UniqueNumber;
    public String RegistrationNumber;
    public String IdentityNumber;
    public OfdInformationRecord Ofd;
    public String Address;
}
