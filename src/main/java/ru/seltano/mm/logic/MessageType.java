package ru.seltano.mm.logic;

/**
 * Message kinds by their two-character type. Every message starts with a header: type, ten-digit
 * terminal id, and the body length as two hex digits; the body follows.
 */
public enum MessageType {
	// requests
	Sale("10"), Credit("14"), RevSale("1A"), Void("1B"), J("20"), FinDay("21"), RepDay("25"), R("30"),
	// responses
	FinDayDone("22"), Logok("31"), PrLine("32"), PrLast("32"), Initial("50"), RfnoLog("51"),
	PinReq("52"), Online("53"), RfnoRef("54"), Hold("55"), Console("5M"), Rubad("5X"), Respons("60"),
	/** A request of no known type. */
	Unknown("");

	public static final int TYPE_LENGTH = 2, TID_LENGTH = 10, LEN_LENGTH = 2;
	/** The flag that starts a print line's body and marks the last line. */
	public static final char LAST_LINE = '1';

	final String code;

	MessageType(String code) {
		this.code = code;
	}

	public String code() {
		return code;
	}

	public static int headerLength() {
		return TYPE_LENGTH + TID_LENGTH + LEN_LENGTH;
	}

	/** True when the message is of this type; print lines tell the last one by their flag. */
	public boolean matches(String message) {
		if (message == null || code.isEmpty() || message.length() < headerLength() || !message.startsWith(code))
			return false;
		if (this == PrLine || this == PrLast) {
			boolean last = message.length() > headerLength() && message.charAt(headerLength()) == LAST_LINE;
			return (this == PrLast) == last;
		}
		return true;
	}

	/** The request type of a built request. */
	public static MessageType fromRequest(String request) {
		for (MessageType t : new MessageType[]{Sale, Credit, RevSale, Void, J, FinDay, RepDay, R})
			if (request != null && request.startsWith(t.code))
				return t;
		return Unknown;
	}

	/** The type of a received message, Unknown when none matches. */
	public static MessageType fromResponse(String message) {
		for (MessageType t : values())
			if (t.ordinal() >= FinDayDone.ordinal() && t.matches(message))
				return t;
		return Unknown;
	}
}
