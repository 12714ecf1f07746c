package com.gz.bluetooth.util;

import android.content.Context;
import android.os.Handler;

import cn.com.senter.mediator.BluetoothCardReader;

/**
 * The reader over Bluetooth, the twin of OTGCardReader: connect to the reader's address, then
 * read the card, whose reply is the card as JSON or a status code.
 */
public class BlueReaderHelper {

	private BluetoothCardReader reader;

	public BlueReaderHelper(Context context, Handler handler) {
		reader = new BluetoothCardReader(handler, context);
	}

	public void setServerAddress(String address) {
		reader.setServerAddress(address);
	}

	public void setServerPort(int port) {
		reader.setServerPort(port);
	}

	public boolean openBlueConnect(String macAddress) {
		return reader.connect(macAddress);
	}

	public String read() {
		return reader.readCard_Sync();
	}
}
