package ru.seltano.mm.primitives;

/**
 * Authorisation (confirmation) code of an approved operation.
 */
public class ACode {
	String aCode = "";

	public String getACode() {
		return aCode;
	}

	public void setACode(String aCode) {
		this.aCode = aCode;
	}
}
