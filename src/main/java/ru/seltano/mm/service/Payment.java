package ru.seltano.mm.service;

/**
 * Raw access to the terminal: sends one built request and passes on the messages that come back.
 */
public interface Payment extends Watchdog {
	/** 9 when the terminal gave its final answer, 10 otherwise. */
	int execute(String req) throws Exception;
}
