/*
 * Base of check printer commands, holding kkmPass, kkmUser, the user's name, tax number and
 * position, and the check guid shared by every command subclass.
 */
package ru.raldenor.client.android.v3.checkprinter.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckPrinterCommandRecord {
    public String kkmPass;
    public String kkmUser;
    public String userFIO;//ФИО пользователя
    public String userINN;//ИНН пользователя
    public String userPosition;//Должность
    public String checkGuid;//Guid чека
}
