/*
 * Holds an error reply, split into a two-character code taken right after the message header and
 * the free text that follows it. Fill reports whether the reply was long enough.
 */
package ru.seltano.mm.primitives;

import ru.seltano.mm.logic.MessageType;

public class ErrorInfo implements Fillable {
	static final short CODE_LENGTH = 2;
	String Code, Message;
	boolean Fill = false;

	public ErrorInfo() {
		reset();
	}

	@Override
	public boolean Fill(String Response) {
		int length = MessageType.headerLength() + CODE_LENGTH;
		// A reply shorter than the header plus the code fails and keeps the previous Code and
		// Message, although isFill then turns false.
		Fill = Response.length() >= length;
		if (Fill) {
			Code = Response.substring(length - CODE_LENGTH, length);
			Message = Response.substring(length);
		}
		return Fill;
	}

	public void reset() {
		Code = "";
		Message = "";
		Fill = false;
	}

	public String getCode() {
		return Code;
	}

	public String getMessage() {
		return Message;
	}

	@Override
	public boolean isFill() {
		return Fill;
	}

	@Override
	public String toString() {
		return "Error{" +
				"Code='" + Code + '\'' +
				", Message='" + Message + '\'' +
				", Fill=" + Fill +
				'}';
	}
}
