/*
 * Stand-in for the USB smart-card reader driver (a device): one slot, holding the SIM card given
 * by the test or the start command (Reader.card). See README.md.
 */
package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class Reader {

	/** The USB vendor id of the readers this driver supports. */
	public static final int VENDOR_ID = 0x072F;
	public static final int CARD_ABSENT = 1;
	public static final int CARD_PRESENT = 2;
	private static final int CARD_POWERED = 4;
	private static final int CARD_SPECIFIC = 6;
	private static final int PROTOCOL_T0 = 1;

	/** The card in the slot; null for none. */
	public static SimCard card;

	public interface OnStateChangeListener {
		void onStateChange(int slotNum, int prevState, int currState);
	}

	private OnStateChangeListener listener;
	private boolean opened;
	private int state;

	public Reader(UsbManager usbManager) {
	}

	public void setOnStateChangeListener(OnStateChangeListener listener) {
		this.listener = listener;
	}

	public boolean isSupported(UsbDevice device) {
		return device.getVendorId() == VENDOR_ID;
	}

	/** Opens the reader, which then tells the slot's state. */
	public void open(UsbDevice device) {
		if (!isSupported(device)) {
			throw new IllegalArgumentException("device not supported");
		}
		opened = true;
		int prevState = state;
		state = card != null ? CARD_PRESENT : CARD_ABSENT;
		if (listener != null) {
			listener.onStateChange(0, prevState, state);
		}
	}

	public boolean isOpened() {
		return opened;
	}

	public void close() {
		opened = false;
		state = 0;
	}

	public int getState(int slotNum) {
		return state;
	}

	/** Resets the card and answers its ATR (direct convention, T=0). */
	public byte[] power(int slotNum, int action) throws ReaderException {
		checkCard();
		card.reset();
		state = CARD_POWERED;
		return new byte[] {0x3B, 0x00};
	}

	public int setProtocol(int slotNum, int preferredProtocols) throws ReaderException {
		if (state < CARD_POWERED || (preferredProtocols & PROTOCOL_T0) == 0) {
			throw new ReaderException("protocol not supported");
		}
		state = CARD_SPECIFIC;
		return PROTOCOL_T0;
	}

	public int transmit(int slotNum, byte[] command, int commandLength, byte[] response, int responseLength)
			throws ReaderException {
		checkCard();
		if (state != CARD_SPECIFIC) {
			throw new ReaderException("card not ready");
		}
		byte[] answer = card.process(command, commandLength);
		if (answer.length > responseLength) {
			throw new ReaderException("response buffer too small");
		}
		System.arraycopy(answer, 0, response, 0, answer.length);
		return answer.length;
	}

	private void checkCard() throws ReaderException {
		if (!opened || card == null) {
			throw new ReaderException("no card");
		}
	}
}
