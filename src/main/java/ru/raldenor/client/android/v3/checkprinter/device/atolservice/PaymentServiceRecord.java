/*
 * One payment entry pairing a payment type string with a sum, both set by the constructor.
 */
package ru.raldenor.client.android.v3.checkprinter.device.atolservice;

@SuppressWarnings("CanBeFinal")
public class PaymentServiceRecord {
    public String type; //Тип оплаты

    public Double sum;//Сумма


    public PaymentServiceRecord(String type, Double sum) {
        this.type = type;
        this.sum = sum;
    }
}
