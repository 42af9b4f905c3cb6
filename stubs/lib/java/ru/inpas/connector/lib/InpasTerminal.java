/* Stand-in for the bank card terminal that the Inpas SDK (ru.inpas.connector.lib) talks to: a plain
 * device stand-in in this process, reached through PosExchange. It keeps a journal of its
 * operations for the shift and works each answer out from the request and the journal: sale (1),
 * void (4, found by RRN or auth code), return (29), cancel of the last sale (53), link test (26),
 * reconciliation / Z (59, closes the shift), reports (63: 20 short X, 21 long X, 22 copy of a
 * receipt, mode1 1 = last, 2 = by number). Settings (system properties):
 *   inpas.declineAmount  amount in roubles (e.g. 13.13) the bank declines (status 16, code 05)
 *   inpas.card           number of the card presented (default 4111111111111111)
 *   inpas.merchantId     merchant id (default 000000000001)
 *   inpas.cardMillis     time the customer takes with the card, ms (default 300)
 *   inpas.docNumber      receipt number the cashier keys in for a copy by number (default: last)
 *   inpas.testNoStatus   true: the link test's answer carries no transaction status
 * The receipt goes out as tag^name^value~ records: 0xDE card type, 0xDF customer's copy,
 * 0xDA merchant's copy (reports: 0xDF only). */
package ru.inpas.connector.lib;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Answers each request from its own shift journal and the inpas.* system properties in this
 * process; unlike a real terminal it reads no card and asks no bank host, so approval, card
 * number, RRN and authorisation code are all made up here.
 */
final class InpasTerminal {
    static final int SALE = 1, VOID = 4, TEST = 26, RETURN = 29, CANCEL_LAST = 53, RECONCILIATION = 59, REPORT = 63;
    static final int APPROVED = 1, DECLINED = 16;

    private static final InpasTerminal INSTANCE = new InpasTerminal();

    /** operations of the open shift, oldest first */
    private final List<Trx> journal = new ArrayList<>();
    private int lastDocNo;
    private int rrnSeq;
    private int shiftNo = 1;

    static InpasTerminal get() {
        return INSTANCE;
    }

    private static final class Trx {
        int docNo;
        int operId;
        long amount;
        String rrn;
        String authCode;
        String dateTime;
        boolean approved;
        boolean reversed;
        String receipt;
    }

    SAParam process(SAParam req, long timeoutMillis) throws InterruptedException {
        Integer operId = req.getInteger(SAParam.ID.SAF_OPER_ID);
        if (operId != null && (operId == SALE || operId == VOID || operId == RETURN)) {
            long wait = Long.getLong("inpas.cardMillis", 300L);
            if (wait > timeoutMillis) {
                Thread.sleep(timeoutMillis);
                return null; // no answer in time
            }
            Thread.sleep(wait);
        } else {
            Thread.sleep(50);
        }
        synchronized (this) {
            return answer(req, operId == null ? 0 : operId);
        }
    }

    private SAParam answer(SAParam req, int operId) {
        SAParam res = new SAParam();
        String tid = req.getString(SAParam.ID.SAF_TERMINAL_ID);
        if (tid == null || tid.isEmpty()) {
            tid = "00000001";
        }
        res.putInteger(SAParam.ID.SAF_OPER_ID, operId);
        res.putString(SAParam.ID.SAF_TERMINAL_ID, tid);
        res.putString(SAParam.ID.SAF_MERCHANT_ID, System.getProperty("inpas.merchantId", "000000000001"));
        String currency = req.getString(SAParam.ID.SAF_TRX_CURRENCY_CODE);
        if (currency != null) {
            res.putString(SAParam.ID.SAF_TRX_CURRENCY_CODE, currency);
        }
        String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        res.putString(SAParam.ID.SAF_TRX_ORG_DATE_TIME, now);

        switch (operId) {
            case SALE:
            case VOID:
            case RETURN:
            case CANCEL_LAST:
                card(req, res, tid, operId, now);
                break;
            case TEST:
                // No host is asked: the test always answers code 00 and reports the link as set
                // up, with approved status unless inpas.testNoStatus is true.
                if (!Boolean.getBoolean("inpas.testNoStatus"))
                    res.putInteger(SAParam.ID.SAF_TRX_STATUS, APPROVED);
                res.putString(SAParam.ID.SAF_RESPONSE_CODE, "00");
                res.putString(SAParam.ID.SAF_ADD_RESPONSE_DATA, "Связь с хостом установлена");
                break;
            case RECONCILIATION:
                // Reconciliation sends nothing to a bank; it only totals this process's journal,
                // then clears it, so voids, cancels and copies after it find nothing from the
                // closed shift.
                report(res, "СВЕРКА ИТОГОВ (СМЕНА " + shiftNo + ")", tid, now, false);
                journal.clear();
                shiftNo++;
                break;
            case REPORT:
                Integer mode2 = req.getInteger(SAParam.ID.SAF_CMD_MODE2);
                if (mode2 != null && mode2 == 22) {
                    copy(req, res);
                } else if (mode2 != null && (mode2 == 20 || mode2 == 21)) {
                    report(res, mode2 == 20 ? "КРАТКИЙ ОТЧЕТ" : "ПОЛНЫЙ ОТЧЕТ", tid, now, mode2 == 21);
                } else {
                    decline(res, "12", "Неизвестный отчёт: " + mode2);
                }
                break;
            default:
                decline(res, "12", "Операция не поддерживается: " + operId);
        }
        return res;
    }

    private void card(SAParam req, SAParam res, String tid, int operId, String now) {
        long amount;
        try {
            amount = Long.parseLong(req.getString(SAParam.ID.SAF_TRX_AMOUNT));
        } catch (RuntimeException e) {
            decline(res, "13", "Неверная сумма");
            return;
        }
        if (amount <= 0) {
            decline(res, "13", "Неверная сумма");
            return;
        }
        res.putString(SAParam.ID.SAF_TRX_AMOUNT, Long.toString(amount));

        Trx original = null;
        if (operId == VOID || operId == RETURN) {
            original = find(req.getString(SAParam.ID.SAF_RRN), req.getString(SAParam.ID.SAF_AUTH_CODE));
            if (original == null && (operId == VOID || !req.isEmpty(SAParam.ID.SAF_RRN))) {
                decline(res, "25", "Исходная операция не найдена");
                return;
            }
        } else if (operId == CANCEL_LAST) {
            for (int i = journal.size() - 1; i >= 0 && original == null; i--) {
                Trx t = journal.get(i);
                if (t.operId == SALE && t.approved) {
                    original = t;
                }
            }
            if (original == null || original.reversed || original.amount != amount) {
                decline(res, "25", "Нет операции для отмены");
                return;
            }
        }
        if (original != null && (original.reversed || amount > original.amount)) {
            decline(res, "13", original.reversed ? "Операция уже отменена" : "Сумма больше исходной");
            return;
        }

        Trx t = new Trx();
        t.docNo = ++lastDocNo;
        t.operId = operId;
        t.amount = amount;
        t.dateTime = now;
        String declineAt = System.getProperty("inpas.declineAmount");
        // Approval comes from here, not a bank: only a sale whose amount in kopecks equals
        // inpas.declineAmount shifted two places (13.13 becomes 1313) is declined; voids, returns
        // and cancels that get this far are always approved.
        t.approved = !(operId == SALE && declineAt != null && !declineAt.isEmpty()
                && new BigDecimal(declineAt).movePointRight(2).compareTo(BigDecimal.valueOf(amount)) == 0);
        if (operId == VOID || operId == CANCEL_LAST) {
            t.rrn = original.rrn;       // a void keeps the sale's reference
            t.authCode = original.authCode;
        } else {
            t.rrn = now.substring(2, 8) + String.format("%06d", ++rrnSeq);
            // The authorisation code is built from the hash of RRN plus terminal id, folded by
            // floorMod into six digits, so it repeats for the same pair and comes from no issuer.
            t.authCode = t.approved ? String.format("%06d", Math.floorMod((t.rrn + tid).hashCode(), 1000000)) : null;
        }
        if (t.approved && original != null && operId != RETURN) {
            original.reversed = true;
        }

        // The card is always the number in inpas.card, whatever the customer would present.
        String pan = System.getProperty("inpas.card", "4111111111111111");
        String masked = pan.length() > 10 ? pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4) : pan;
        String cardType = pan.startsWith("4") ? "VISA" : pan.startsWith("5") ? "MASTERCARD" : pan.startsWith("2") ? "MIR" : "CARD";
        String name = operId == SALE ? "ОПЛАТА" : operId == RETURN ? "ВОЗВРАТ" : "ОТМЕНА";
        String verdict = t.approved ? "ОДОБРЕНО" : "ОТКАЗАНО";
        t.receipt = "ЧЕК N " + t.docNo + "\nТЕРМИНАЛ " + tid + "\n" + formatDate(now) + "\n" + name + "\n"
                + cardType + " " + masked + "\nСУММА: " + money(amount) + " RUB\n"
                + (t.authCode != null ? "КОД АВТ.: " + t.authCode + "\n" : "") + "RRN: " + t.rrn + "\n" + verdict;
        journal.add(t);

        res.putInteger(SAParam.ID.SAF_TRX_STATUS, t.approved ? APPROVED : DECLINED);
        res.putString(SAParam.ID.SAF_RESPONSE_CODE, t.approved ? "00" : "05");
        res.putString(SAParam.ID.SAF_ADD_RESPONSE_DATA, verdict);
        res.putString(SAParam.ID.SAF_RRN, t.rrn);
        if (t.authCode != null) {
            res.putString(SAParam.ID.SAF_AUTH_CODE, t.authCode);
        }
        res.putString(SAParam.ID.SAF_PAN, masked);
        res.putString(SAParam.ID.SAF_TRX_ID, Integer.toString(t.docNo));
        res.putString(SAParam.ID.SAF_RECEIPT_DATA, "0xDE^Тип карты^" + cardType + "~0xDF^Чек клиента^" + t.receipt
                + "~0xDA^Чек продавца^" + t.receipt + "\nПОДПИСЬ КАССИРА ______~");
    }

    private Trx find(String rrn, String authCode) {
        for (int i = journal.size() - 1; i >= 0; i--) {
            Trx t = journal.get(i);
            if (t.operId != SALE || !t.approved) {
                continue;
            }
            if (rrn != null && !rrn.isEmpty() ? rrn.equals(t.rrn) : authCode != null && authCode.equals(t.authCode)) {
                return t;
            }
        }
        return null;
    }

    private void copy(SAParam req, SAParam res) {
        Integer mode1 = req.getInteger(SAParam.ID.SAF_CMD_MODE1);
        Trx doc = null;
        if (mode1 != null && mode1 == 2 && System.getProperty("inpas.docNumber") != null) {
            int no = Integer.parseInt(System.getProperty("inpas.docNumber"));
            for (Trx t : journal) {
                if (t.docNo == no) {
                    doc = t;
                }
            }
        } else if (!journal.isEmpty()) {
            doc = journal.get(journal.size() - 1);
        }
        if (doc == null) {
            decline(res, "25", "Документ не найден");
            return;
        }
        res.putInteger(SAParam.ID.SAF_TRX_STATUS, APPROVED);
        res.putString(SAParam.ID.SAF_RESPONSE_CODE, "00");
        res.putString(SAParam.ID.SAF_RECEIPT_DATA, "0xDF^Копия чека^КОПИЯ\n" + doc.receipt + "~");
    }

    private void report(SAParam res, String title, String tid, String now, boolean full) {
        long sales = 0, refunds = 0;
        int nSales = 0, nRefunds = 0;
        StringBuilder lines = new StringBuilder();
        for (Trx t : journal) {
            if (!t.approved) {
                continue;
            }
            if (t.operId == SALE) {
                nSales++;
                sales += t.amount;
            } else {
                nRefunds++;
                refunds += t.amount;
            }
            if (full) {
                lines.append(t.docNo).append(' ').append(t.operId == SALE ? "ОПЛАТА" : t.operId == RETURN ? "ВОЗВРАТ" : "ОТМЕНА")
                        .append(' ').append(money(t.amount)).append(" RRN ").append(t.rrn).append('\n');
            }
        }
        String text = title + "\nТЕРМИНАЛ " + tid + "\n" + formatDate(now) + "\n" + lines
                + "ОПЛАТ: " + nSales + " НА " + money(sales) + "\nВОЗВРАТОВ/ОТМЕН: " + nRefunds + " НА " + money(refunds)
                + "\nИТОГО: " + money(sales - refunds);
        res.putInteger(SAParam.ID.SAF_TRX_STATUS, APPROVED);
        res.putString(SAParam.ID.SAF_RESPONSE_CODE, "00");
        res.putString(SAParam.ID.SAF_TRX_AMOUNT, Long.toString(sales - refunds));
        res.putString(SAParam.ID.SAF_RECEIPT_DATA, "0xDF^Отчёт^" + text + "~");
    }

    private static void decline(SAParam res, String code, String message) {
        res.putInteger(SAParam.ID.SAF_TRX_STATUS, DECLINED);
        res.putString(SAParam.ID.SAF_RESPONSE_CODE, code);
        res.putString(SAParam.ID.SAF_ADD_RESPONSE_DATA, message);
    }

    private static String money(long minor) {
        return BigDecimal.valueOf(minor, 2).toPlainString();
    }

    private static String formatDate(String yyyyMMddHHmmss) {
        return yyyyMMddHHmmss.substring(6, 8) + "." + yyyyMMddHHmmss.substring(4, 6) + "." + yyyyMMddHHmmss.substring(0, 4)
                + " " + yyyyMMddHHmmss.substring(8, 10) + ":" + yyyyMMddHHmmss.substring(10, 12);
    }
}
