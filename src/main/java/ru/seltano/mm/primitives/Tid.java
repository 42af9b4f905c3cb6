package ru.seltano.mm.primitives;

import ru.seltano.mm.logic.MessageType;

/**
 * Terminal id: ten digits in every message header, after the two-character message type.
 */
public class Tid implements Primitive, Fillable {
	int tid;

	public Tid(int tid) {
		this.tid = tid;
	}

	public int getTid() {
		return tid;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	@Override
	public boolean Fill(String Response) {
		if (Response.length() < MessageType.headerLength())
			return false;
		try {
			tid = Integer.parseInt(Response.substring(MessageType.TYPE_LENGTH, MessageType.TYPE_LENGTH + MessageType.TID_LENGTH));
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	public boolean isFill() {
		return tid > 0;
	}

	@Override
	public boolean isValid() {
		return tid >= 0;
	}

	@Override
	public String toString() {
		return "Tid{" + tid + '}';
	}
}
