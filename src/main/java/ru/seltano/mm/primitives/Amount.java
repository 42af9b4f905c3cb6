package ru.seltano.mm.primitives;

/**
 * Sum of an operation in roubles and kopecks; sent in kopecks.
 */
public class Amount implements Primitive {
	final long units;
	final short fraction;

	public Amount(long units, short fraction) {
		this.units = units;
		this.fraction = fraction;
	}

	/** The sum in minor units (kopecks). */
	public long getAmount() {
		return units * 100 + fraction;
	}

	@Override
	public boolean isValid() {
		return units >= 0 && fraction >= 0 && fraction < 100 && getAmount() > 0;
	}

	@Override
	public String toString() {
		return String.format("%d.%02d", units, fraction);
	}
}
