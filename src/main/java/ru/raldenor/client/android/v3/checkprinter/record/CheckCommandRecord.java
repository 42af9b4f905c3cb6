package ru.raldenor.client.android.v3.checkprinter.record;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.List;

import ru.raldenor.client.android.v3.utils.Utils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckCommandRecord extends CheckPrinterCommandRecord {
    public String type;//тип чека
    public String tableName;
    public Boolean testMode;//тестовый режим
    public String tableStaffName;
    public String tableStartDateTime;
    public List<CheckPersonRecord> personList;
    public List<String> pinpadResult;
    public List<String> pinpadResultSeller;
    public Double paymentMoneyValue; //сумма расчета наличными
    public Double paymentElectronicallyValue;
    public Double paymentPrepaidValue;

    public String ofdEmail;
    public Boolean onlyElectronically;//только отправить электронный чек
    public String ofdPhone;

    public String electronicallEmailFrom;//от кого посылается электронный чек
    public String prevDocSign;

    public CorrectionReasonRecord correctionRecord;

    public List<String> headerMessages; //Messages to be printed in header of the check
    public List<String> footerMessages; //Messages to be printed in footer of the check
    public String billingLocation;
    public Integer checkNum; //internal check number

    //calculation methods
    public Double getTotalSum() {
        // Sums priceWithDiscount times quantity over all persons; e.g. items 10.5 x 3 and 4.2 x 2
        // give 31.5 + 8.4 = 39.9.
        BigDecimal accum = new BigDecimal(0);

        // A null personList or itemList adds nothing, so an empty check totals 0.
        if (personList != null) {

            for (CheckPersonRecord person : this.personList) {
                if (person.itemList == null) {
                    continue;
                }
                for (CheckItemRecord item : person.itemList) {
                    // new BigDecimal(double) keeps the exact binary value; a null price, quantity
                    // or item throws NullPointerException.
                    BigDecimal value = (new BigDecimal(item.priceWithDiscount));
                    BigDecimal quantity = new BigDecimal(item.quantity);
                    accum = accum.add(value.multiply(quantity));

                }
            }
        }

        // Rounding happens once on the full sum, not per item.
        return Utils.roundTo(accum.doubleValue(), 2);
    }
}
