/*
 * Stand-in for the SIM card in the USB reader (a device), given by the test or the start command.
 * It answers APDUs (T=0) by their standard meaning: SELECT, GET RESPONSE and READ BINARY of
 * EF ICCID (2FE2) and EF IMSI (3F00/7F20/6F07) as in ISO 7816-4 and GSM 11.11, and, on a blank
 * card, the SIM Toolkit dialog of GSM 11.14 (TERMINAL PROFILE, ENVELOPE, FETCH, TERMINAL
 * RESPONSE) through which a new IMSI is written. A blank card answers in ISO 7816-4 status words
 * (61xx), an issued card in GSM 11.11 ones (9Fxx); a blank card has any file asked for, empty
 * until written. See README.md.
 */
package com.acs.smartcard;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SimCard {

	private static final int MF = 0x3F00, DF_TELECOM = 0x7F10, DF_GSM = 0x7F20;
	private static final int EF_ICCID = 0x2FE2, EF_IMSI = 0x6F07;

	/** The stages of the blank card's write dialog. */
	private static final int IDLE = 0, PROMPT = 1, ENTER = 2, CONFIRM = 3, RESULT = 4, REFRESH = 5;

	private final boolean blank;
	private final Map<Integer, byte[]> files = new HashMap<Integer, byte[]>();
	private byte[] selectResponse = new byte[0];
	private int selectedEf = -1;
	private byte[] proactiveCommand;
	private int stage = IDLE;
	private String entered;
	private boolean written;

	/**
	 * @param iccid the card's 20-digit ICCID
	 * @param imsi its IMSI, up to 15 digits
	 * @param blank a blank card, whose IMSI may be written
	 */
	public SimCard(String iccid, String imsi, boolean blank) {
		this.blank = blank;
		files.put(EF_ICCID, swappedDigits(iccid, 10));
		files.put(EF_IMSI, imsiFile(imsi));
	}

	/** A reset: nothing selected, no dialog. */
	void reset() {
		selectResponse = new byte[0];
		selectedEf = -1;
		proactiveCommand = null;
		stage = IDLE;
	}

	byte[] process(byte[] command, int length) {
		if (length < 5) {
			return status(0x6700);
		}
		int ins = command[1] & 0xFF;
		int offset = ((command[2] & 0xFF) << 8) | (command[3] & 0xFF);
		int p3 = command[4] & 0xFF;
		byte[] data = Arrays.copyOfRange(command, 5, Math.min(length, 5 + p3));
		switch (ins) {
		case 0xA4:
			return select(data);
		case 0xC0:
			return withStatus(Arrays.copyOf(selectResponse, Math.min(p3, selectResponse.length)), 0x9000);
		case 0xB0:
			return readBinary(offset, p3);
		case 0x10:
			return blank ? startProactive(setUpMenu()) : status(0x9000);
		case 0x12:
			return fetch();
		case 0xC2:
			return blank && data.length > 0 && (data[0] & 0xFF) == 0xD3 ? startDialog() : status(0x9000);
		case 0x14:
			return terminalResponse(data);
		default:
			return status(0x6D00);
		}
	}

	private byte[] select(byte[] data) {
		int fid = data.length == 2 ? ((data[0] & 0xFF) << 8) | (data[1] & 0xFF) : -1;
		boolean dedicated = fid == MF || fid == DF_TELECOM || fid == DF_GSM;
		if (!dedicated && !files.containsKey(fid)) {
			if (!blank) {
				return status(0x9404);
			}
			// a blank card is not yet personalised: any other file id selects an empty file
			files.put(fid, new byte[0]);
		}
		int size = dedicated ? 0 : files.get(fid).length;
		selectResponse = Arrays.copyOf(new byte[] {0, 0, (byte) (size >> 8), (byte) size,
				(byte) (fid >> 8), (byte) fid, (byte) (dedicated ? (fid == MF ? 1 : 2) : 4)}, dedicated ? 22 : 15);
		selectedEf = dedicated ? -1 : fid;
		return status((blank ? 0x6100 : 0x9F00) | selectResponse.length);
	}

	private byte[] readBinary(int offset, int le) {
		if (selectedEf < 0) {
			return status(blank ? 0x6986 : 0x9400);
		}
		byte[] file = files.get(selectedEf);
		if (offset > file.length) {
			return status(blank ? 0x6B00 : 0x9402);
		}
		int end = le == 0 ? file.length : Math.min(file.length, offset + le);
		return withStatus(Arrays.copyOfRange(file, offset, end), 0x9000);
	}

	private byte[] fetch() {
		if (proactiveCommand == null) {
			return status(0x6985);
		}
		byte[] command = proactiveCommand;
		proactiveCommand = null;
		return withStatus(command, 0x9000);
	}

	private byte[] startDialog() {
		written = false;
		stage = PROMPT;
		return startProactive(displayText("Write a new IMSI"));
	}

	/** The terminal's answer to the last proactive command moves the dialog on. */
	private byte[] terminalResponse(byte[] data) {
		switch (stage) {
		case PROMPT:
			stage = ENTER;
			return startProactive(getInput("Enter the new IMSI"));
		case ENTER:
			entered = inputText(data);
			stage = CONFIRM;
			return startProactive(getInput("Enter it again"));
		case CONFIRM:
			String again = inputText(data);
			written = entered != null && entered.equals(again) && again.matches("[0-9]{6,15}");
			if (written) {
				files.put(EF_IMSI, imsiFile(again));
			}
			stage = RESULT;
			return startProactive(displayText(written ? "IMSI written" : "IMSI not written"));
		case RESULT:
			if (written) {
				stage = REFRESH;
				return startProactive(refreshImsi());
			}
			break;
		default:
			break;
		}
		stage = IDLE;
		return status(0x9000);
	}

	private byte[] startProactive(byte[] command) {
		proactiveCommand = command;
		return status(0x9100 | command.length);
	}

	private static byte[] setUpMenu() {
		return proactive(0x25, 0x00, 0x82, tlv(0x85, ascii("Card writer")),
				tlv(0x8F, concat(new byte[] {1}, ascii("Write IMSI"))));
	}

	private static byte[] displayText(String text) {
		return proactive(0x21, 0x80, 0x02, tlv(0x8D, concat(new byte[] {4}, ascii(text))));
	}

	private static byte[] getInput(String text) {
		return proactive(0x23, 0x00, 0x82, tlv(0x8D, concat(new byte[] {4}, ascii(text))),
				tlv(0x91, new byte[] {6, 15}));
	}

	/** REFRESH, file change notification of EF IMSI. */
	private static byte[] refreshImsi() {
		return proactive(0x01, 0x01, 0x82, tlv(0x92, new byte[] {1, 0x3F, 0x00, 0x7F, 0x20, 0x6F, 0x07}));
	}

	private static byte[] proactive(int type, int qualifier, int destination, byte[]... objects) {
		byte[] body = concat(tlv(0x81, new byte[] {1, (byte) type, (byte) qualifier}),
				tlv(0x82, new byte[] {(byte) 0x81, (byte) destination}));
		for (byte[] object : objects) {
			body = concat(body, object);
		}
		return tlv(0xD0, body);
	}

	/** The text string of a terminal response (tag 0D), 8-bit or UCS2; null for none. */
	private static String inputText(byte[] data) {
		int i = 0;
		while (i + 1 < data.length) {
			int tag = data[i] & 0x7F;
			int length = data[i + 1] & 0xFF;
			int start = i + 2;
			if (length == 0x81 && start < data.length) {
				length = data[start] & 0xFF;
				start++;
			}
			if (tag == 0x0D && length > 0 && start + length <= data.length) {
				byte[] text = Arrays.copyOfRange(data, start + 1, start + length);
				return new String(text, data[start] == 8 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
			}
			i = start + length;
		}
		return null;
	}

	/** EF IMSI: the length, then the digits after the parity nibble, low nibble first. */
	private static byte[] imsiFile(String imsi) {
		String nibbles = (imsi.length() % 2 == 1 ? "9" : "1") + imsi;
		byte[] digits = swappedDigits(nibbles, (nibbles.length() + 1) / 2);
		return concat(new byte[] {(byte) digits.length}, digits);
	}

	/** Digits packed two to a byte, low nibble first, padded with F. */
	private static byte[] swappedDigits(String digits, int size) {
		byte[] bytes = new byte[size];
		Arrays.fill(bytes, (byte) 0xFF);
		for (int i = 0; i < digits.length() && i / 2 < size; i++) {
			int digit = Character.digit(digits.charAt(i), 16);
			int shift = i % 2 == 0 ? 0 : 4;
			bytes[i / 2] = (byte) ((bytes[i / 2] & ~(0x0F << shift)) | (digit << shift));
		}
		return bytes;
	}

	private static byte[] tlv(int tag, byte[] value) {
		return concat(new byte[] {(byte) tag, (byte) value.length}, value);
	}

	private static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static byte[] concat(byte[] first, byte[] second) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(first, 0, first.length);
		out.write(second, 0, second.length);
		return out.toByteArray();
	}

	private static byte[] withStatus(byte[] data, int sw) {
		return concat(data, status(sw));
	}

	private static byte[] status(int sw) {
		return new byte[] {(byte) (sw >> 8), (byte) sw};
	}
}
