package ru.seltano.mm.primitives;

/**
 * Kind of the day report: short (totals) or full (every operation).
 */
public enum RType implements Primitive {
	RepLite('2'), RepFull('3');

	final char type;

	RType(char type) {
		this.type = type;
	}

	public char getType() {
		return type;
	}

	@Override
	public boolean isValid() {
		return true;
	}
}
