package com.qualazo.ecard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * USB events of the reader: permission granted opens it, denied is told to the listener, and a
 * detached reader is closed.
 */
class UsbReceiver extends BroadcastReceiver {

	private final ECard card;

	UsbReceiver(ECard card) {
		this.card = card;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.qualazo.ecard.USB_PERMISSION".equals(action)) {
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
				try {
					card.reader.open(device);
				} catch (Exception e) {
					if (card.listener != null) {
						card.listener.onError("open reader error");
					}
				}
			} else if (card.listener != null) {
				card.listener.onDenied();
			}
		} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
			card.close();
			if (card.listener != null) {
				card.listener.onDetached();
			}
		}
	}
}
