package ru.seltano.mm.service;

/**
 * Receives every message the terminal sends, in order.
 */
public interface Watchdog {
	/**
	 * @param tag   what the receiver was registered with
	 * @param id    running number of the message
	 * @param data  the message: header and body
	 */
	void pass(Object tag, int id, String data);

	/** The address the link to the terminal had on its far side, if any. */
	String GetLastExtAddress();

	/** Sets a test card to be added to sale requests. */
	void TestSaleCard(String saleCard);
}
