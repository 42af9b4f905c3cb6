/*
 * Runs terminal operations (sale, credit, reversal, void, info, report, settlement and login) over
 * a TerminalLink built with this object as its watchdog. Each synchronized operation first calls
 * beginOperation, which resets the journal and may log in again. It then builds a request with
 * RequestBuilder and sends it. While send runs, the link hands every reply line back through pass,
 * which fills journal.response, the slip, journal.error, currentTid, lastCondition and the reOpen
 * flag. Afterwards resendAfterReOpen may repeat the request, and checkResult or collectMessage
 * turn the journal into the returned result.
 */
package ru.seltano.mm.service;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import ru.seltano.mm.Storage;
import ru.seltano.mm.config.Config;
import ru.seltano.mm.logger.Logger;
import ru.seltano.mm.logic.MessageType;
import ru.seltano.mm.logic.RequestBuilder;
import ru.seltano.mm.primitives.ACode;
import ru.seltano.mm.primitives.Amount;
import ru.seltano.mm.primitives.Condition;
import ru.seltano.mm.primitives.Journal;
import ru.seltano.mm.primitives.Msg;
import ru.seltano.mm.primitives.Primitive;
import ru.seltano.mm.primitives.RRN;
import ru.seltano.mm.primitives.RType;
import ru.seltano.mm.primitives.Slip;
import ru.seltano.mm.primitives.Tid;

public class PaymentService implements Watchdog, Lazy {
	TerminalLink link;
	Journal journal;
	/**
	 * Terminal id reported by the last login reply. While it is 0, actualTid falls back to the
	 * caller's Tid.
	 */
	Tid currentTid;
	Condition lastCondition;
	/**
	 * Appended unchanged after the amount in Sale requests; TestSaleCard sets it.
	 */
	public String saleCard = "";
	final boolean reOpenEnabled;
	/**
	 * Rewritten by pass on every reply line, so it reflects only the last line of the previous
	 * exchange.
	 */
	private boolean reOpen = false;

	public PaymentService(Properties config) throws IOException {
		Logger.i("Lazy", String.format("Library Version: %s %2$tm.%2$td.%2$ty", "1.0", new Date(1688384168658L)));

		link = new TerminalLink(this, null, null, config);
		journal = new Journal();
		currentTid = new Tid(0);
		lastCondition = new Condition();
		// ReOpen defaults to true. When on, an RfnoLog response makes resendAfterReOpen log in again and
		// resend.
		reOpenEnabled = Boolean.parseBoolean(config.getProperty("ReOpen", "true"));
	}

	@Override
	public synchronized boolean Credit(Tid wTid, Amount Amount, Msg Msg, Slip Slip, RRN rrn, ACode Acode) throws Exception {
		if (!beginOperation(Slip, wTid, Amount))
			return false;
		// Credit, Reversal and Void report success only through checkResult, so the boolean
		// results of send and resendAfterReOpen do not decide what they return.
		String req = RequestBuilder.build(RequestBuilder.build(MessageType.Credit, actualTid(wTid)), RequestBuilder.build(Amount.getAmount()));
		link.send(req);
		resendAfterReOpen(Slip, wTid, req);
		journal.response.copyTo(null, Msg, rrn, Acode);
		return checkResult(Msg);
	}

	@Override
	public String GetLastExtAddress() {
		return link.GetLastExtAddress();
	}

	@Override
	public synchronized boolean Info(Tid wTid, RRN rrn, Msg Msg, Slip Slip) throws Exception {
		if (!beginOperation(Slip, wTid, rrn))
			return false;
		String req = RequestBuilder.build(RequestBuilder.build(MessageType.J, actualTid(wTid)), RequestBuilder.build(rrn.getRrn()));
		link.send(req);
		resendAfterReOpen(Slip, wTid, req);
		journal.response.copyTo(null, Msg, null, null);
		return checkResult(Msg);
	}

	@Override
	public synchronized boolean Open(Tid wTid) throws Exception {
		if (!beginOperation(null, wTid))
			return false;
		// Login request with an empty body. It succeeds only if the link reached a final outcome
		// and no error reply arrived.
		boolean opened = link.send(RequestBuilder.build(RequestBuilder.build(MessageType.R, actualTid(wTid)), ""));
		boolean noError = collectMessage(null);
		return opened && noError;
	}

	@Override
	public synchronized boolean OpenAuto(Tid wTid) throws Exception {
		// Sent with tid 0 and without beginOperation, so the journal keeps whatever the previous
		// operation left in it. On success wTid receives the id from the login reply, or keeps its
		// own value if that id is 0.
		boolean opened = link.send(RequestBuilder.build(RequestBuilder.build(MessageType.R, 0), "1"));
		if (opened) {
			wTid.setTid(actualTid(wTid));
		}

		return opened;
	}

	@Override
	public synchronized boolean Report(Tid wTid, RType Rtype, Msg Msg, Slip Slip) throws Exception {
		if (!beginOperation(Slip, wTid, Rtype))
			return false;
		String req = RequestBuilder.build(RequestBuilder.build(MessageType.RepDay, actualTid(wTid)), RequestBuilder.build(Rtype.getType()));
		boolean done = link.send(req);
		boolean resent = resendAfterReOpen(Slip, wTid, req);
		boolean noError = collectMessage(Msg);
		return done && resent && noError;
	}

	@Override
	public synchronized boolean Reversal(Tid wTid, Amount Amount, RRN reversRrn, Msg Msg, Slip Slip, RRN rrn, ACode acode) throws Exception {
		if (!beginOperation(Slip, wTid, Amount, reversRrn))
			return false;
		String req = RequestBuilder.build(RequestBuilder.build(MessageType.RevSale, actualTid(wTid)), RequestBuilder.build(Amount.getAmount(), reversRrn.getRrn()));
		link.send(req);
		resendAfterReOpen(Slip, wTid, req);
		journal.response.copyTo(null, Msg, rrn, acode);
		return checkResult(Msg);
	}

	@Override
	public synchronized boolean Sale(Tid wTid, Amount Amount, Msg Msg, Slip Slip, RRN rrn, ACode Acode) throws Exception {
		if (!beginOperation(Slip, wTid, Amount))
			return false;
		String req = RequestBuilder.build(RequestBuilder.build(MessageType.Sale, actualTid(wTid)), RequestBuilder.build(Amount.getAmount()) + saleCard);
		link.send(req);
		resendAfterReOpen(Slip, wTid, req);
		journal.response.copyTo(null, Msg, rrn, Acode);
		return checkResult(Msg);
	}

	@Override
	public synchronized boolean Settlement(Tid wTid, Msg Msg, Slip Slip) throws Exception {
		if (!beginOperation(Slip, wTid))
			return false;
		String req = RequestBuilder.build(RequestBuilder.build(MessageType.FinDay, actualTid(wTid)), "");
		boolean done = link.send(req);
		boolean resent = resendAfterReOpen(Slip, wTid, req);
		boolean noError = collectMessage(Msg);
		return done && resent && noError;
	}

	@Override
	public void TestSaleCard(String saleCard) {
		this.saleCard = saleCard;
	}

	@Override
	public synchronized boolean Void(Tid wTid, RRN rrnForVoid, Msg Msg, Slip Slip, RRN rrn) throws Exception {
		if (!beginOperation(Slip, wTid, rrnForVoid))
			return false;
		String req = RequestBuilder.build(RequestBuilder.build(MessageType.Void, actualTid(wTid)), RequestBuilder.build(rrnForVoid.getRrn()));
		link.send(req);
		resendAfterReOpen(Slip, wTid, req);
		journal.response.copyTo(null, Msg, rrn, null);
		return checkResult(Msg);
	}

	synchronized boolean reopen() throws Exception {
		// Called with no primitives, so beginOperation leaves tid at -1 and cannot start another
		// reopen.
		if (!beginOperation(null))
			return false;
		boolean opened = link.send(RequestBuilder.build(RequestBuilder.build(MessageType.R, 0), "2"));
		boolean noError = collectMessage(null);
		return opened && noError;
	}

	boolean checkResult(Msg message) {
		// Success needs a filled response whose code is "00". Any error text is copied into the
		// message first.
		collectMessage(message);
		return journal.response.isFill() &&
				"00".equals(journal.response.getResponseCode());
	}

	boolean resendAfterReOpen(Slip slip, Tid tid, String req) throws Exception {
		boolean res = true;
		// Only a login refusal seen in the last exchange triggers this. The journal is reset while
		// keeping the slip, then a login is sent and, if it succeeds, the original request is sent
		// again. Without a refusal it returns true.
		if (reOpen) {
			Logger.i("Lazy", "ReOpen: ");
			journal.reset(slip);

			res = link.send(RequestBuilder.build(RequestBuilder.build(MessageType.R, actualTid(tid)), ""));
			if (res)
				res = link.send(req);
		}
		return res;
	}

	boolean beginOperation(Slip slip, Primitive... reqs) throws Exception {
		journal.reset(slip);
		lastCondition.Clear();
		boolean valid = Journal.validate(reqs);
		int tid = -1;
		if (valid) {
			try {
				// A first argument that is not a Tid, or no arguments at all, leaves tid at -1 and
				// currentTid unchanged.
				if (reqs.length > 0)
					tid = ((Tid) reqs[0]).getTid();
			} catch (ClassCastException ex) {
			}
		}
		if (tid > 0)
			currentTid.setTid(tid);
		// Example: Sale with wTid 5 sets currentTid to 5. Sale with wTid 0 and a slip clears
		// currentTid and logs in again, and the journal is reset afterwards so that the login's
		// lines do not mix into the operation. Open passes no slip, so tid 0 never triggers this.
		if (slip != null && valid && tid == 0) {
			currentTid.setTid(0);
			valid = reopen();
			if (valid)
				journal.reset(slip);
		}
		return valid;
	}

	@Override
	public synchronized long actualMid() {
		long mid;
		try {
			// Returns -1 when the MID in the last response is not a number.
			mid = Long.parseLong(journal.response.getMid());
		} catch (NumberFormatException ex) {
			mid = -1;
		}
		return mid;
	}

	@Override
	public synchronized int actualTid(Tid wTid) {
		// Example: currentTid 7 and wTid 3 give 7. currentTid 0 and wTid 3 give 3.
		return (currentTid.getTid() == 0 ? wTid : currentTid).getTid();
	}

	boolean collectMessage(Msg Msg) {
		if (Msg != null && journal.error.isFill())
			Msg.setMsg(journal.error.getCode() + ":" + journal.error.getMessage());
		return !journal.error.isFill();
	}

	@Override
	public String getParam(String name) {
		return link.config.getProperty(name);
	}

	@Override
	public synchronized Condition lastCond() {
		return lastCondition;
	}

	@Override
	public void pass(Object tag, int id, String data) {

		// Only the first response line of an operation is kept, because the fill guard ignores
		// later ones until the journal is reset.
		if (MessageType.Respons.matches(data) && !journal.response.isFill()) {
			journal.response.Fill(data);
		}
		if (journal.slip != null && (MessageType.PrLine.matches(data) || MessageType.PrLast.matches(data))) {
			journal.slip.addLine(data);
		}
		if (MessageType.Rubad.matches(data)) {
			journal.error.Fill(data);
		}

		if (MessageType.Logok.matches(data)) {
			// A login reply updates both the terminal id and the last condition from the same
			// line.
			currentTid.Fill(data);
			lastCondition.Fill(data);
		}

		if (MessageType.RfnoRef.matches(data)) {
            // When the line is too short for ErrorInfo, the fill is retried with a fallback code
            // and text appended.
            if (!journal.error.Fill(data))
                journal.error.Fill(data + "Z4Транзакция не найдена");
		}

		if (reOpenEnabled) {
			reOpen = MessageType.RfnoLog.matches(data);
		}
	}

	@Override
	public void setParam(String name, String param) {
		Logger.i("Lazy", String.format("Set param [%s]=[%s] using count %d ", name, param, TerminalLink.instances));
		link.config.setProperty(name, param);
		try {
			// The live config is changed first, so a failure to write the stored file is only
			// logged and the new value still applies until the config is reloaded.
			Properties stored = new Config(Boolean.TRUE, "mmconfig.txt");
            stored.setProperty(name, param);
			try (FileOutputStream out = new FileOutputStream(Storage.externalFile(null, true, "mmconfig.txt"))) {
				stored.store(out, "settings");
			}
		} catch (IOException e) {
			Logger.e("Lazy", "Save Config: " + e.getMessage());
		}
	}
}
