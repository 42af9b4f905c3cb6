/*
 * Holds a single company email string, null until set.
 */
package ru.raldenor.client.android.v3.checkprinter.device.atolservice;

@SuppressWarnings("unused")
public class CompanyInfoServiceRecord {
    public String email;
}
