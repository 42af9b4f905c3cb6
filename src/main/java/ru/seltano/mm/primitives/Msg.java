package ru.seltano.mm.primitives;

/**
 * Text for the cashier: "code:message" of a refusal or error, empty when there is none.
 */
public class Msg {
	String msg = "";

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
