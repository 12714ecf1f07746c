package com.acs.smartcard;

/** A blank SIM card that the user pulls out of the reader after it has answered some commands. */
public class PulledCard extends SimCard {

	private int commandsLeft;

	public PulledCard(String iccid, String imsi, int commands) {
		super(iccid, imsi, true);
		commandsLeft = commands;
	}

	@Override
	byte[] process(byte[] command, int length) {
		if (--commandsLeft == 0) {
			Reader.card = null;
		}
		return super.process(command, length);
	}
}
