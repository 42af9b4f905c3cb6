package ru.seltano.mm.primitives;

/**
 * A value read out of one terminal message (header and body, as the terminal sent it).
 */
public interface Fillable {
	/** Reads the message; false when it is too short to hold the value. */
	boolean Fill(String Response);

	boolean isFill();
}
