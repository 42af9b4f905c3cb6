package ru.seltano.mm.primitives;

import ru.seltano.mm.logic.MessageType;

/**
 * What one operation got back: the first authorisation response, the error, if any, and the slip
 * that receives the printed lines.
 */
public class Journal {
	public final Response response = new Response();
	public final ErrorInfo error = new ErrorInfo();
	public Slip slip;

	/** Starts a new operation: forgets the responses and empties the slip that is to be filled. */
	public void reset(Slip slip) {
		response.reset();
		error.reset();
		this.slip = slip;
		if (slip != null)
			slip.clear();
	}

	/** True when every argument is present and valid. */
	public static boolean validate(Primitive... reqs) {
		for (Primitive p : reqs)
			if (p == null || !p.isValid())
				return false;
		return true;
	}

	/**
	 * Authorisation response. The body holds fixed fields (operation, amount in kopecks, currency,
	 * date, time, merchant id, RRN, response code), then auth code, card (number=expiry), card type
	 * and message, separated by ESC.
	 */
	public static class Response implements Fillable {
		static final int[] FIELDS = {1, 12, 3, 8, 6, 15, 12, 2};
		String operation, amount, currency, date, time, mid, rrn, responseCode;
		String aCode, card, cardType, message;
		int tid;
		boolean fill;

		public Response() {
			reset();
		}

		public void reset() {
			operation = amount = currency = date = time = mid = rrn = responseCode = "";
			aCode = card = cardType = message = "";
			tid = 0;
			fill = false;
		}

		@Override
		public boolean Fill(String Response) {
			int pos = MessageType.headerLength();
			int need = pos;
			for (int f : FIELDS)
				need += f;
			if (Response.length() < need)
				return false;
			String[] v = new String[FIELDS.length];
			for (int i = 0; i < FIELDS.length; i++) {
				v[i] = Response.substring(pos, pos + FIELDS[i]);
				pos += FIELDS[i];
			}
			operation = v[0];
			amount = v[1];
			currency = v[2];
			date = v[3];
			time = v[4];
			mid = v[5].trim();
			rrn = v[6].trim();
			responseCode = v[7];
			String[] rest = Response.substring(pos).split("\u001b", -1);
			aCode = rest.length > 0 ? rest[0] : "";
			card = rest.length > 1 ? rest[1] : "";
			cardType = rest.length > 2 ? rest[2] : "";
			message = rest.length > 3 ? rest[3] : "";
			Tid t = new Tid(0);
			if (t.Fill(Response))
				tid = t.getTid();
			fill = true;
			return true;
		}

		/**
		 * Hands the result to the caller's holders (any may be null). A refusal puts
		 * "code:message" into the message.
		 */
		public void copyTo(Tid tid, Msg msg, RRN rrn, ACode acode) {
			if (!fill)
				return;
			if (tid != null)
				tid.setTid(this.tid);
			if (msg != null && !"00".equals(responseCode))
				msg.setMsg(responseCode + ":" + (message.isEmpty() ? "Отказ" : message));
			if (rrn != null)
				rrn.setRrn(this.rrn);
			if (acode != null)
				acode.setACode(aCode);
		}

		@Override
		public boolean isFill() {
			return fill;
		}

		public String getResponseCode() {
			return responseCode;
		}

		public String getMid() {
			return mid;
		}

		public String getRrn() {
			return rrn;
		}

		public String getAmount() {
			return amount;
		}

		public String getCard() {
			return card;
		}

		public String getMessage() {
			return message;
		}

		@Override
		public String toString() {
			return "Response{code='" + responseCode + "', rrn='" + rrn + "', aCode='" + aCode + "', amount='" + amount + "', message='" + message + "'}";
		}
	}
}
