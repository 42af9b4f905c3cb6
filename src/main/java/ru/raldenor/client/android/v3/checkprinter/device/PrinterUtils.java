/*
 * Static builders that turn receipt and kitchen order records into TextLineRecord lists for
 * line-based printers, and that parse prefixed message strings. buildTextCheck calls
 * getPersonInfoTextLines for each guest and sums amounts in BigDecimal. The lineWidth argument
 * sets the length of the separators and the two-column dotted layout. buildLines is the parser for
 * the QR:, AC: and DC: prefixes.
 */
package ru.raldenor.client.android.v3.checkprinter.device;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import ru.raldenor.client.android.v3.checkprinter.record.CheckCommandRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckItemRecord;
import ru.raldenor.client.android.v3.checkprinter.record.CheckPersonRecord;
import ru.raldenor.client.android.v3.kitchenprinter.record.KitchenItemRecord;
import ru.raldenor.client.android.v3.kitchenprinter.record.KitchenPersonRecord;
import ru.raldenor.client.android.v3.kitchenprinter.record.KitchenReceiptRecord;
import ru.raldenor.client.android.v3.record.print.TextLineAlign;
import ru.raldenor.client.android.v3.record.print.TextLineRecord;
import ru.raldenor.client.android.v3.record.print.TextLineSize;
import ru.raldenor.client.android.v3.record.print.TextLineType;
import ru.raldenor.client.android.v3.record.print.TextLineWeight;
import ru.raldenor.client.android.v3.utils.StringUtils;
import ru.raldenor.client.android.v3.utils.Utils;

public class PrinterUtils {

    /**
     * Builds a blank line, a centred header, the optional number, open time, table and staff
     * lines, then items grouped by guest, a bold double-size total, and an optional payment and
     * change block.
     */
    static public List<TextLineRecord> buildTextCheck(CheckCommandRecord check,
                                                      String headerText,
                                                      Integer lineWidth) {

        List<TextLineRecord> lines = new ArrayList<>();
        lines.add(new TextLineRecord(""));
        TextLineRecord headerLine = new TextLineRecord(headerText);
        headerLine.align = TextLineAlign.CENTER;
        lines.add(headerLine);
        if (check.checkNum != null) {
            lines.add(new TextLineRecord("Номер: " + check.checkNum));
        }
        if (check.tableStartDateTime != null) {
            lines.add(new TextLineRecord("Открыт: " + check.tableStartDateTime));
        }
        if (check.tableName != null) {
            lines.add(new TextLineRecord("Стол: " + check.tableName));
        }
        if (check.tableStaffName != null) {
            lines.add(new TextLineRecord("Официант: " + check.tableStaffName));
        } else {
            // When no waiter is set, the cashier line is printed instead, even if userFIO is null.
            lines.add(new TextLineRecord("Кассир: " + check.userFIO));
        }
        // Running total for the whole receipt; the payment block below later reduces it by the
        // prepaid and card amounts.
        BigDecimal totalAll = new BigDecimal(0);
        for (CheckPersonRecord person : check.personList) {
            lines.addAll(getPersonInfoTextLines(person, lineWidth));
            BigDecimal totalPerson = new BigDecimal(0);
            for (CheckItemRecord item : person.itemList) {
                // Amounts are multiplied unrounded and rounded only for display. For example, 33.0
                // x 2.0 adds 66 to both totals and prints "   33.0 x 2.0" dotted out to the
                // rounded 66.
                BigDecimal sum = new BigDecimal(item.priceWithDiscount)
                        .multiply(new BigDecimal(item.quantity));
                totalAll = totalAll.add(sum);
                totalPerson = totalPerson.add(sum);
                lines.add(new TextLineRecord(item.name));

                String countStr = "   " + item.priceWithDiscount + " x " + item.quantity;
                String sumStr = "" + Utils.roundTo(sum, 2);
                lines.add(new TextLineRecord(StringUtils.twoColumn(countStr, sumStr, lineWidth, '.')));
            }
            // A per-guest subtotal is printed only when the receipt has more than one guest.
            if (check.personList.size() > 1) {
                lines.add(new TextLineRecord(StringUtils.generate('-', lineWidth)));
                String sumStr = "" + Utils.roundTo(totalPerson, 2);
                lines.add(new TextLineRecord(StringUtils.twoColumn("Сумма гостя",
                        sumStr,
                        lineWidth, '.')));

            }
        }
        lines.add(new TextLineRecord(""));
        lines.add(new TextLineRecord(StringUtils.generate('-', lineWidth)));
        // The total uses half the width because the line is printed at double size.
        TextLineRecord totalLine = new TextLineRecord(
                StringUtils.twoColumn("ИТОГО",
                        "" + Utils.roundTo(totalAll, 2),
                        lineWidth / 2));
        totalLine.weight = TextLineWeight.BOLD;
        totalLine.size = TextLineSize.DOUBLE;
        lines.add(totalLine);
        // The payment block appears only when at least one payment amount is non-null and
        // positive.
        if ((check.paymentPrepaidValue != null && check.paymentPrepaidValue > 0.0)
                || (check.paymentElectronicallyValue != null && check.paymentElectronicallyValue > 0.0)
                || (check.paymentMoneyValue != null && check.paymentMoneyValue > 0.0)) {
            // Данные об оплате
            lines.add(new TextLineRecord("Оплата"));
            if (check.paymentPrepaidValue != null && check.paymentPrepaidValue > 0.0) {
                String sumStr = "" + Utils.roundTo(check.paymentPrepaidValue, 2);
                lines.add(new TextLineRecord(StringUtils.twoColumn("   Предоплата",
                        sumStr,
                        lineWidth, '.')));
                // Prepaid and card amounts are subtracted so that totalAll becomes the part that
                // cash must cover. The cash amount itself is never subtracted.
                totalAll = totalAll.subtract(new BigDecimal(check.paymentPrepaidValue));
            }
            if (check.paymentElectronicallyValue != null && check.paymentElectronicallyValue > 0.0) {
                String sumStr = "" + Utils.roundTo(check.paymentElectronicallyValue, 2);
                lines.add(new TextLineRecord(StringUtils.twoColumn("   Безналичные",
                        sumStr,
                        lineWidth, '.')));
                totalAll = totalAll.subtract(new BigDecimal(check.paymentElectronicallyValue));
            }
            if (check.paymentMoneyValue != null && check.paymentMoneyValue > 0.0) {
                String sumStr = "" + Utils.roundTo(check.paymentMoneyValue, 2);
                lines.add(new TextLineRecord(StringUtils.twoColumn("   Наличные",
                        sumStr,
                        lineWidth, '.')));
                // With a total of 66.00, card 20.00 and cash 100.00, change is 100 - 46 = 54.00.
                // Change is printed only when it is positive once rounded to 2 places.
                BigDecimal change = new BigDecimal(check.paymentMoneyValue).subtract(totalAll);
                if (Utils.roundTo(change, 2) > 0.0) {
                    String sumStr2 = "" + Utils.roundTo(change, 2);
                    lines.add(new TextLineRecord(StringUtils.twoColumn("Сдача",
                            sumStr2,
                            lineWidth, '.')));
                }
            }
        }
        return lines;
    }

    /**
     * Returns separator-framed guest lines. A card number takes precedence over a phone, and the
     * comment line is added only when the comment is non-empty.
     */
    public static List<TextLineRecord> getPersonInfoTextLines(CheckPersonRecord person,
                                                              Integer lineWidth) {
        List<TextLineRecord> lines = new ArrayList<>();
        lines.add(new TextLineRecord(""));
        lines.add(new TextLineRecord(StringUtils.generate('-', lineWidth)));
        String str = "Гость: " + person.name;
        if (person.cardNumber != null) {
            str += ", карта: " + person.cardNumber;
        } else if (person.phone != null) {
            str += ", " + person.phone;
        }
        lines.add(new TextLineRecord(str));
        if (!StringUtils.isEmpty(person.comment)) {
            lines.add(new TextLineRecord("Комментарий: " + person.comment));
        }
        lines.add(new TextLineRecord(StringUtils.generate('-', lineWidth)));
        return lines;
    }

    /**
     * Builds a kitchen ticket: a centred double-size order number, an optional centred start time,
     * then table, waiter and time lines. Each guest's items follow, with any cancelled items after
     * them.
     */
    public static List<TextLineRecord> buildKitchenCheck(KitchenReceiptRecord check, Integer lineWidth) {
        List<TextLineRecord> lines = new ArrayList<>();
        TextLineRecord headerLine = new TextLineRecord("Заказ №" + check.checkNum);
        headerLine.size = TextLineSize.DOUBLE;
        headerLine.align = TextLineAlign.CENTER;
        lines.add(headerLine);
        if (check.tableStartDateTime != null) {
            TextLineRecord dateTimeLine = new TextLineRecord(check.tableStartDateTime);
            dateTimeLine.align = TextLineAlign.CENTER;
            lines.add(dateTimeLine);
        }
        lines.add(new TextLineRecord(" "));

        if (check.tableName != null) {
            lines.add(new TextLineRecord("Стол: " + check.tableName));
        }
        if (check.tableStaffName != null) {
            lines.add(new TextLineRecord("Официант: " + check.tableStaffName));
        }
        if (check.dateTime != null) {
            lines.add(new TextLineRecord("Время: " + check.dateTime));
        }
        for (KitchenPersonRecord person : check.personList) {
            lines.add(new TextLineRecord(" "));

            // The opening separator and the name or comment lines appear only when the guest has a
            // name or a comment; the closing separator is always printed.
            if (!StringUtils.isEmpty(person.name)
                    || !StringUtils.isEmpty(person.comment)) {
                lines.add(new TextLineRecord(StringUtils.generate('-', lineWidth)));
                if (!StringUtils.isEmpty(person.name)) {
                    String text = "Гость: " + person.name;
                    lines.add(new TextLineRecord(text));
                }
                if (!StringUtils.isEmpty(person.comment)) {
                    lines.add(new TextLineRecord(person.comment));
                }
            }
            lines.add(new TextLineRecord(StringUtils.generate('-', lineWidth)));

            for (KitchenItemRecord item : person.itemList) {
                // Quantity is formatted with the one-argument Utils.roundTo, and an item comment
                // is appended in brackets.
                String text = Utils.roundTo(item.quantity) + " x " + item.name;
                if (!StringUtils.isEmpty(item.comment)) {
                    text += "  (" + item.comment + ")";
                }
                lines.add(new TextLineRecord(text));
                if (item.description != null) {
                    for (String desc : item.description) {
                        lines.add(new TextLineRecord("  - " + desc));
                    }
                }
            }
            if (person.removedItemList != null && person.removedItemList.size() > 0) {
                for (KitchenItemRecord item : person.removedItemList) {
                    // The cancellation label is added before every removed item, not once per
                    // guest.
                    lines.add(new TextLineRecord("ЗАКАЗ ОТМЕНЕН: "));

                    String text = Utils.roundTo(item.quantity) + " x " + item.name;
                    if (!StringUtils.isEmpty(item.comment)) {
                        text += "  (" + item.comment + ")";
                    }
                    lines.add(new TextLineRecord(text));
                    if (item.description != null) {
                        for (String desc : item.description) {
                            lines.add(new TextLineRecord("  - " + desc));
                        }
                    }
                }
            }
        }
        lines.add(new TextLineRecord(" "));
        return lines;
    }

    /**
     * Parses strings into left-aligned, normal-size text lines, and returns an empty list for a
     * null input. A prefix counts only when the string is longer than 3 characters, so a bare
     * "QR:" stays literal text. For example, "AC:Thanks" becomes a centred line reading "Thanks",
     * and the DC: prefix also switches to double size.
     */
    public static List<TextLineRecord> buildLines(List<String> strings) {
        List<TextLineRecord> formattedText = new ArrayList<>();
        if (strings == null) {
            return formattedText;
        }
        for (String str : strings) {
            TextLineRecord line = new TextLineRecord();
            line.text = str;
            line.type = TextLineType.TEXT;
            line.align = TextLineAlign.LEFT;
            line.size = TextLineSize.NORMAL;
            if (str.length() > 3) {
                if (str.startsWith("QR:")) {
                    line.type = TextLineType.QR;
                    line.text = str.substring(3);
                } else if (str.startsWith("AC:")) {
                    line.text = str.substring(3);
                    line.align = TextLineAlign.CENTER;
                } else if (str.startsWith("DC:")) {
                    line.text = str.substring(3);
                    line.align = TextLineAlign.CENTER;
                    line.size = TextLineSize.DOUBLE;
                }
            }
            formattedText.add(line);
        }
        return formattedText;
    }
}
