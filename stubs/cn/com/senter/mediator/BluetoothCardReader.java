/*
 * Stand-in for the ID-card reader SDK (a device): the reader paired over Bluetooth. It holds the
 * card lying on it, given by the test or the start command, and contacts no server. See README.md.
 */
package cn.com.senter.mediator;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import cn.com.senter.model.IdentityCardZ;

public class BluetoothCardReader {

	/** The card on the reader; null for none. */
	public static IdentityCardZ card;
	/** A status code the reader answers instead of a card (a reader fault); null for none. */
	public static String status;

	private boolean connected;

	public BluetoothCardReader(Handler handler, Context context) {
	}

	public void setServerAddress(String address) {
	}

	public void setServerPort(int port) {
	}

	/** Connects to the paired reader at that address. */
	public boolean connect(String macAddress) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		connected = false;
		if (adapter != null && adapter.isEnabled()) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				connected |= device.getAddress().equalsIgnoreCase(macAddress);
			}
		}
		return connected;
	}

	public String readCard_Sync() {
		return connected ? OTGCardReader.reply(card, status) : "";
	}
}
