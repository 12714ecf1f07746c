/*
 * Tests ECard directly: a singleton, built on an activity, that opens the single plugged USB
 * reader once permission is granted. It reports each step to an OnOpenListener, which records
 * every event in order in events, and onError records the message itself. One string assertion can
 * therefore check the whole sequence. Calls on a closed reader return "|9999", and the next grant
 * then lets calls succeed again.
 */
package com.qualazo.ecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import bingo.touch.core.Phone;

import com.acs.smartcard.PulledCard;
import com.acs.smartcard.Reader;
import com.acs.smartcard.SimCard;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ECardTest {

	private static final String ICCID = "89860012345678901234";
	private final List<String> events = new ArrayList<String>();
	private final OnOpenListener listener = new OnOpenListener() {
		public void onOpened() {
			events.add("opened");
		}

		public void onNotPower() {
			events.add("notPower");
		}

		public void onNotConnected() {
			events.add("notConnected");
		}

		public void onNotFoundCard() {
			events.add("notFoundCard");
		}

		public void onDetached() {
			events.add("detached");
		}

		public void onDenied() {
			events.add("denied");
		}

		public void onClosed() {
			events.add("closed");
		}

		public void onError(String msg) {
			events.add(msg);
		}
	};
	private ECard card;

	@Before
	public void setUp() {
		// The singleton and Reader.card are static, so each test starts from a new instance and a
		// blank card.
		ECard.destroy();
		Reader.card = new SimCard(ICCID, "460009876543210", true);
		card = ECard.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
	}

	@Test
	public void openNeedsExactlyOneReaderThenPowersTheCardOnceAllowed() {
		// With no reader plugged, open fails and reports notConnected.
		assertFalse(card.open(listener));
		UsbDevice reader = Phone.plugUsb(Reader.VENDOR_ID, false);
		assertTrue(card.open(listener));
		// open accepted the reader, but it is not opening until permission is granted.
		assertFalse(card.isOpening());

		Phone.grantUsb(reader);
		assertEquals("[notConnected, opened]", events.toString());
		assertTrue(card.isOpening());
		// For this blank card both answers carry 1, with the codes 0000 and 9999.
		assertEquals("1|0000", card.Get_Card_IsBaiKa_Info());
		assertEquals("1|9999", card.Get_Card_IsEmpty_Info());

		card.close();
		// A second reader at another path makes more than one, so open fails again with
		// notConnected.
		Phone.plugUsb("/dev/bus/usb/002/001", Reader.VENDOR_ID, false);
		assertFalse(card.open(listener));
		assertEquals("[notConnected, opened, closed, notConnected]", events.toString());
	}

	@Test
	public void aClosedReaderIsReopenedByTheNextCallOrTryKeep() {
		UsbDevice reader = Phone.plugUsb(Reader.VENDOR_ID, false);
		card.open(listener);
		Phone.grantUsb(reader);
		card.close();

		// A read on a closed reader fails, and the grant that follows lets the next read succeed.
		assertEquals("|9999", card.Read_ICCID());
		Phone.grantUsb(reader);
		assertEquals(ICCID + "|0000", card.Read_ICCID());

		card.close();
		// tryKeep(0) after close lets a grant reopen the reader without a failing call first.
		ECard.tryKeep(0);
		Phone.grantUsb(reader);
		assertEquals("460009876543210|0000", card.Read_IMSI());
	}

	@Test
	public void updateImsiRefusesAnotherIccidAndDestroyReleases() {
		UsbDevice reader = Phone.plugUsb(Reader.VENDOR_ID, false);
		card.open(listener);
		Phone.grantUsb(reader);

		// Given an ICCID other than the card's, the update fails, reports "different ICCID"
		// through onError and leaves the IMSI as it was.
		assertEquals("|9999", card.Update_IMSI("89860099999999999999", "460001234567890"));
		assertTrue(events.contains("different ICCID"));
		assertEquals("460009876543210|0000", card.Read_IMSI());

		ECard.destroy();
		// destroy drops the singleton, so getInstance builds a new one.
		assertNotSame(card, ECard.getInstance(Robolectric.buildActivity(Activity.class).setup().get()));
	}

	@Test
	public void aCardPulledOutDuringTheWriteIsNoSuccess() {
		// the ICCID check takes three commands, the write's first two steps answer, then the card is gone
		Reader.card = new PulledCard(ICCID, "460009876543210", 5);
		UsbDevice reader = Phone.plugUsb(Reader.VENDOR_ID, false);
		card.open(listener);
		Phone.grantUsb(reader);

		// With the card gone partway through the write, the update reports failure rather than
		// success.
		assertEquals("|9999", card.Update_IMSI(ICCID, "460001234567890"));
	}

	@Test
	public void deniedDetachedAndAbsentCardsAreTold() {
		UsbDevice reader = Phone.plugUsb(Reader.VENDOR_ID, false);
		card.open(listener);
		Application app = RuntimeEnvironment.getApplication();
		// A permission broadcast with EXTRA_PERMISSION_GRANTED set to false gives denied, and a
		// later grant still opens the reader.
		app.sendBroadcast(new Intent(Phone.ECARD_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, reader)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
		Phone.idle();
		Phone.grantUsb(reader);
		// Detaching closes the reader and then reports detached, and reads fail afterwards.
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, reader));
		Phone.idle();
		assertEquals("[denied, opened, closed, detached]", events.toString());
		assertEquals("|9999", card.Read_ICCID());

		// With no card in the reader, the grant reports notFoundCard last.
		Reader.card = null;
		Phone.grantUsb(reader);
		assertEquals("notFoundCard", events.get(events.size() - 1));
	}
}
