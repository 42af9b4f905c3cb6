package ru.seltano.mm.service;

import ru.seltano.mm.primitives.ACode;
import ru.seltano.mm.primitives.Amount;
import ru.seltano.mm.primitives.Condition;
import ru.seltano.mm.primitives.Msg;
import ru.seltano.mm.primitives.RRN;
import ru.seltano.mm.primitives.RType;
import ru.seltano.mm.primitives.Slip;
import ru.seltano.mm.primitives.Tid;

/**
 * The terminal's operations, each a whole exchange. True when the terminal approved; otherwise Msg
 * holds "code:message" where the terminal gave one. The slip receives the printed lines.
 */
public interface Lazy extends Watchdog {
	boolean Open(Tid wTid) throws Exception;

	/** Logs in without a known terminal id; wTid receives the terminal's id. */
	boolean OpenAuto(Tid wTid) throws Exception;

	boolean Sale(Tid wTid, Amount Amount, Msg Msg, Slip Slip, RRN rrn, ACode Acode) throws Exception;

	boolean Credit(Tid wTid, Amount Amount, Msg Msg, Slip Slip, RRN rrn, ACode Acode) throws Exception;

	boolean Reversal(Tid wTid, Amount Amount, RRN reversRrn, Msg Msg, Slip Slip, RRN rrn, ACode acode) throws Exception;

	boolean Void(Tid wTid, RRN rrnForVoid, Msg Msg, Slip Slip, RRN rrn) throws Exception;

	boolean Info(Tid wTid, RRN rrn, Msg Msg, Slip Slip) throws Exception;

	boolean Report(Tid wTid, RType Rtype, Msg Msg, Slip Slip) throws Exception;

	boolean Settlement(Tid wTid, Msg Msg, Slip Slip) throws Exception;

	long actualMid();

	int actualTid(Tid wTid);

	Condition lastCond();

	String getParam(String name);

	void setParam(String name, String param);
}
