package com.qualazo.ecard;

/**
 * A card's response (R-APDU): its bytes, their count and their hex text.
 */
class CommandResponse {

	byte status;
	byte[] buffer;
	int length;
	String hex;

	CommandResponse(byte status) {
		this.status = status;
	}
}
