/*
 * Stand-in for the ID-card reader SDK (a device): one reader, over Bluetooth or USB (OTG). It
 * holds the card lying on it, given by the test or the start command, and contacts no server.
 * See README.md.
 */
package com.otg.idcard;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.com.senter.model.IdentityCardZ;

import java.util.ArrayList;

public class OTGReadCardAPI {

	/** The USB vendor id of this reader. */
	public static final int VENDOR_ID = 0x0483;
	/** The card on the reader; null for none. */
	public static IdentityCardZ card;
	/** A code a read ends with instead (2, 41, 42 or 43: a reader or server fault); 0 for none. */
	public static int fault;
	/** The API whose Bluetooth connection holds the reader until it is released; one at a time. */
	private static OTGReadCardAPI connected;

	private final Context context;
	private String mac;
	private IdentityCardZ read;

	public OTGReadCardAPI(Context context, ArrayList<String> servers) {
		this.context = context;
	}

	public void setmac(String mac) {
		this.mac = mac;
	}

	/**
	 * Reads over Bluetooth from the paired reader at the set address: 90 for a card read; 2 when
	 * it is out of reach or still held by another API's connection.
	 */
	public int BtReadCard(BluetoothAdapter adapter) {
		if (adapter != null && adapter.isEnabled()) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				if (device.getAddress().equalsIgnoreCase(mac) && (connected == null || connected == this)) {
					connected = this;
					return readCard();
				}
			}
		}
		return 2;
	}

	/** 0: no reader plugged in, 2: plugged in, its use not yet permitted, 1: ready. */
	public int ConnectStatus() {
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			if (device.getVendorId() == VENDOR_ID) {
				return usbManager.hasPermission(device) ? 1 : 2;
			}
		}
		return 0;
	}

	public int OTGReadCard() {
		return readCard();
	}

	private int readCard() {
		if (fault != 0) {
			return fault;
		}
		if (card == null) {
			return 41;
		}
		read = card;
		return 90;
	}

	public String Name() {
		return read.name;
	}

	public String SexL() {
		return read.sex;
	}

	public String NationL() {
		return read.ethnicity;
	}

	public String BornL() {
		return read.birth;
	}

	public String Address() {
		return read.address;
	}

	public String CardNo() {
		return read.cardNo;
	}

	public String Police() {
		return read.authority;
	}

	public String Activity() {
		return read.period;
	}

	public byte[] GetImage() {
		return read.avatar != null ? read.avatar : new byte[0];
	}

	public void release() {
		if (connected == this) {
			connected = null;
		}
		read = null;
	}
}
