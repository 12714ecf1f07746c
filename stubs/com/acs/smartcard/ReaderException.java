/*
 * Stand-in for the USB smart-card reader driver (a device), with the SIM card in it. See
 * README.md.
 */
package com.acs.smartcard;

public class ReaderException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReaderException(String message) {
		super(message);
	}
}
