/* Stand-in for the Inpas terminal SDK's SAParam (ru.inpas.connector.lib), which no registry
 * serves: only the members the app calls. A set of fields (string, integer or binary) keyed by ID;
 * the numbers of the IDs are this stand-in's own. */
package ru.inpas.connector.lib;

import java.util.EnumMap;
import java.util.Map;

public class SAParam {

    public enum ID {
        SAF_TRX_AMOUNT(1, Kind.STRING),
        SAF_TRX_CURRENCY_CODE(2, Kind.STRING),
        SAF_TRX_ORG_DATE_TIME(3, Kind.STRING),
        SAF_AUTH_CODE(4, Kind.STRING),
        SAF_RRN(5, Kind.STRING),
        SAF_PAN(6, Kind.STRING),
        SAF_RESPONSE_CODE(7, Kind.STRING),
        SAF_ADD_RESPONSE_DATA(8, Kind.STRING),
        SAF_TERMINAL_ID(9, Kind.STRING),
        SAF_MERCHANT_ID(10, Kind.STRING),
        SAF_OPER_ID(11, Kind.INTEGER),
        SAF_TRX_STATUS(12, Kind.INTEGER),
        SAF_CMD_MODE1(13, Kind.INTEGER),
        SAF_CMD_MODE2(14, Kind.INTEGER),
        SAF_RECEIPT_DATA(15, Kind.STRING),
        SAF_TRX_ID(16, Kind.STRING),
        SAF_RAW_DATA(17, Kind.BINARY);

        private final int value;
        private final Kind kind;

        ID(int value, Kind kind) {
            this.value = value;
            this.kind = kind;
        }

        public int getValue() {
            return value;
        }
    }

    private enum Kind { STRING, INTEGER, BINARY }

    private final Map<ID, Object> values = new EnumMap<>(ID.class);

    public static boolean isInteger(ID id) {
        return id.kind == Kind.INTEGER;
    }

    public static boolean isBinary(ID id) {
        return id.kind == Kind.BINARY;
    }

    public synchronized void putString(ID id, String value) {
        check(id, Kind.STRING);
        put(id, value);
    }

    public synchronized void putInteger(ID id, int value) {
        check(id, Kind.INTEGER);
        values.put(id, value);
    }

    public synchronized void putBytes(ID id, byte[] value) {
        check(id, Kind.BINARY);
        put(id, value == null ? null : value.clone());
    }

    public synchronized String getString(ID id) {
        Object v = values.get(id);
        return v == null ? null : v instanceof byte[] ? null : v.toString();
    }

    public synchronized Integer getInteger(ID id) {
        Object v = values.get(id);
        return v instanceof Integer ? (Integer) v : null;
    }

    public synchronized byte[] getBytes(ID id) {
        Object v = values.get(id);
        return v instanceof byte[] ? ((byte[]) v).clone() : null;
    }

    public synchronized boolean isEmpty(ID id) {
        Object v = values.get(id);
        return v == null || (v instanceof String && ((String) v).isEmpty());
    }

    private void put(ID id, Object value) {
        if (value == null) {
            values.remove(id);
        } else {
            values.put(id, value);
        }
    }

    private static void check(ID id, Kind kind) {
        if (id.kind != kind) {
            throw new IllegalArgumentException(id + " is not a " + kind.name().toLowerCase() + " field");
        }
    }
}
