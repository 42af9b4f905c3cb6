package ru.seltano.mm.primitives;

import java.util.ArrayList;

import ru.seltano.mm.logic.MessageType;

/**
 * Receipt lines as the terminal prints them. A line holding only "\r" parts two copies.
 */
public class Slip extends ArrayList<String> {

	/**
	 * Takes a print-line message: after the header come the last-line flag and the text, which
	 * may hold several lines.
	 */
	public void addLine(String message) {
		int start = MessageType.headerLength() + 1;
		if (message.length() < start)
			return;
		for (String line : message.substring(start).split("\n"))
			add(line);
	}
}
