package ru.seltano.mm.primitives;

/**
 * Reference number of a transaction: up to 12 characters.
 */
public class RRN implements Primitive {
	public static final int LENGTH = 12;
	String rrn = "";

	public String getRrn() {
		return rrn;
	}

	public void setRrn(String rrn) {
		this.rrn = rrn;
	}

	@Override
	public boolean isValid() {
		return rrn != null && !rrn.trim().isEmpty() && rrn.trim().length() <= LENGTH;
	}

	@Override
	public String toString() {
		return "RRN{" + rrn + '}';
	}
}
