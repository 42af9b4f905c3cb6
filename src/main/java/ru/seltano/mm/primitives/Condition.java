/*
 * Parses a status reply into a one-character code, a state character and, for the extended code, a
 * serial number and MCC. Fields stay empty strings until a Fill succeeds, Clear empties them
 * again, and isFill reports whether a code has been set.
 */
package ru.seltano.mm.primitives;

import ru.seltano.mm.logic.MessageType;

public class Condition implements Fillable {
	public static final String CODE_DEF = "0", CODE_EXT = "2", CODE_STD = "1";

	String Code;
	String MCC;
	String SN;
	String State;

	public Condition() {
		Clear();
	}

	public void Clear() {
		Code = "";
		State = "";
		SN = "";
		MCC = "";
	}

	@Override
	public boolean Fill(String Response) {
		if (Response.length() >= MessageType.headerLength()) {
			Response = Response.substring(MessageType.headerLength());

			// With fewer than two characters after the header there is no room for both a code and
			// a state, so the default code is assumed and no state is read.
			if (Response.length() == 0 || Response.length() == 1) {
				Code = CODE_DEF;
			} else {
				Code = Response.substring(0, 1);
				Response = Response.substring(1);
			}

			switch (Code) {
				case CODE_STD:
				case CODE_EXT:
					State = Response.substring(0, 1);
					Response = Response.substring(1);
					break;
			}

			if (CODE_EXT.equals(Code)) {
				String[] arr = Response.split("\u001b");
				if (arr.length == 2) {
					SN = arr[0];
					MCC = arr[1];
				}
			}
			return true;
		} else {
			return false;
		}

	}

	public String getCode() {
		return Code;
	}

	public String getMCC() {
		return MCC;
	}

	public String getSN() {
		return SN;
	}

	public String getState() {
		return State;
	}

	@Override
	public boolean isFill() {
		return Code.length() == 1;
	}

	@Override
	public String toString() {
		return "Condition{" +
				"Code='" + Code + '\'' +
				", State='" + State + '\'' +
				", SN='" + SN + '\'' +
				", MCC='" + MCC + '\'' +
				'}';
	}
}
