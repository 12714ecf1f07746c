/*
 * Stand-in for the ID-card reader SDK (a device): the reader plugged in over USB (OTG). It holds
 * the card lying on it, given by the test or the start command, and contacts no server. See
 * README.md.
 */
package cn.com.senter.mediator;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import cn.com.senter.model.IdentityCardZ;

import org.codehaus.jackson.map.ObjectMapper;

public class OTGCardReader {

	/** The USB vendor id of this reader. */
	public static final int VENDOR_ID = 0x0400;
	/** The card on the reader; null for none. */
	public static IdentityCardZ card;
	/** A status code the reader answers instead of a card (a reader fault); null for none. */
	public static String status;

	private final Context context;

	public OTGCardReader(Handler handler, Context context) {
		this.context = context;
	}

	public void setServerAddress(String address) {
	}

	public void setServerPort(int port) {
	}

	/** True when the reader is plugged in and may be used. */
	public boolean registerOTGCard() {
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			if (device.getVendorId() == VENDOR_ID && usbManager.hasPermission(device)) {
				return true;
			}
		}
		return false;
	}

	public String readCard_Sync() {
		return reply(card, status);
	}

	/** The card as JSON, the status code, or "" when there is no card to read. */
	static String reply(IdentityCardZ card, String status) {
		if (status != null) {
			return status;
		}
		if (card == null) {
			return "";
		}
		try {
			return new ObjectMapper().writeValueAsString(card);
		} catch (Exception e) {
			return "";
		}
	}
}
