package ru.seltano.mm.logic;

import ru.seltano.mm.primitives.RRN;

/**
 * Builds requests in the terminal's layout: header (type, terminal id, body length) and body.
 */
public class RequestBuilder {

	/** Type and terminal id: the header without the length. */
	public static String build(MessageType type, int tid) {
		return type.code() + String.format("%0" + MessageType.TID_LENGTH + "d", tid);
	}

	/** The whole request: head, body length in two hex digits, body. */
	public static String build(String head, String body) {
		return head + String.format("%02X", body.length()) + body;
	}

	/** An amount field: kopecks in 12 digits. */
	public static String build(long amount) {
		return String.format("%012d", amount);
	}

	/** A reference number field: 12 characters, zeros in front. */
	public static String build(String rrn) {
		StringBuilder sb = new StringBuilder(rrn.trim());
		while (sb.length() < RRN.LENGTH)
			sb.insert(0, '0');
		return sb.toString();
	}

	/** The body of a reversal: reference number of the operation, then the amount. */
	public static String build(long amount, String rrn) {
		return build(rrn) + build(amount);
	}

	/** A one-character field, e.g. the report kind. */
	public static String build(char value) {
		return String.valueOf(value);
	}
}
