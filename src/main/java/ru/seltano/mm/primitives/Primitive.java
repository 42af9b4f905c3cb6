package ru.seltano.mm.primitives;

/**
 * An argument of an operation. Journal.validate refuses the operation when one is not valid.
 */
public interface Primitive {
	boolean isValid();
}
