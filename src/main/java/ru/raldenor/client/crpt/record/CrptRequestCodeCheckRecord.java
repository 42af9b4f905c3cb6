/*
 * Built by CrptService from a MarkCheckRequest: mark codes plus fiscal drive number.
 */
package ru.raldenor.client.crpt.record;

import java.util.List;

public class CrptRequestCodeCheckRecord {

    public List<String> codes;
    public String fiscalDriveNumber;

}
