/*
 * Tests the "Xiekayi" plugin, which reads and writes a SIM card's ICCID and IMSI through a USB
 * smart-card reader via the ECard singleton. The fake reader holds Reader.card, and a plugged
 * reader only works after Phone.grantUsb, so tests follow the order plug, call, grant, call again.
 * Answers carry a state, and reads also carry each value followed by "|" and a code. A good read
 * shows the code 0000, while an empty value shows 9999.
 */
package com.gz.xiekayi;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.hardware.usb.UsbDevice;

import bingo.touch.core.Phone;
import bingo.touch.core.refect.BTLinkActivity;

import com.acs.smartcard.Reader;
import com.acs.smartcard.SimCard;
import com.qualazo.ecard.ECard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XiekayiTest {

	private static final String ICCID = "89860012345678901234";
	private static final String WRITE = "[{\"ICCID\":\"" + ICCID + "\",\"IMSI\":\"460001234567890\"}]";
	private BTLinkActivity activity;
	private UsbDevice reader;

	@Before
	public void start() {
		// ECard and Reader.card are static, so both are reset before each test.
		ECard.destroy();
		Reader.card = null;
		activity = Phone.start(new Intent());
	}

	private String xiekayi(String action, String args) {
		return Phone.answer(activity.appView, "Xiekayi", action, args);
	}

	/** Plugs the reader with the card in, and lets a read open it. */
	private void readerWithCard(boolean blank) {
		Reader.card = new SimCard(ICCID, "460009876543210", blank);
		reader = Phone.plugUsb(Reader.VENDOR_ID, false);
		// The read makes the plugin ask for the reader, and granting afterwards opens it.
		xiekayi("readXiekayi", "[]");
		Phone.grantUsb(reader);
	}

	@Test
	public void readAsksForTheReaderThenReadsTheCard() {
		assertEquals("success {\"state\":\"NOT_CONNECT\"}", xiekayi("readXiekayi", "[]"));

		Reader.card = new SimCard(ICCID, "460009876543210", false);
		reader = Phone.plugUsb(Reader.VENDOR_ID, false);
		// Before permission is granted the read still reports SUCCESS, but each value is empty
		// with code 9999.
		assertEquals("success {\"state\":\"SUCCESS\",\"ICCID\":\"|9999\",\"IMSI\":\"|9999\"}", xiekayi("readXiekayi", "[]"));
		Phone.grantUsb(reader);
		assertEquals("success {\"state\":\"SUCCESS\",\"ICCID\":\"" + ICCID + "|0000\",\"IMSI\":\"460009876543210|0000\"}",
				xiekayi("readXiekayi", "[]"));
	}

	@Test
	public void writeGivesABlankCardTheNewImsi() {
		readerWithCard(true);

		assertEquals("success {\"state\":\"SUCCESS\"}", xiekayi("writeXiekayi", WRITE));
		// Before the read that shows the new IMSI, the test reads and grants once more.
		xiekayi("readXiekayi", "[]");
		Phone.grantUsb(reader);
		assertEquals("success {\"state\":\"SUCCESS\",\"ICCID\":\"" + ICCID + "|0000\",\"IMSI\":\"460001234567890|0000\"}",
				xiekayi("readXiekayi", "[]"));
	}

	@Test
	public void writeOpensTheReaderItselfWhenNothingWasReadBefore() {
		Reader.card = new SimCard(ICCID, "460009876543210", true);
		reader = Phone.plugUsb(Reader.VENDOR_ID, false);

		// Nothing has opened the reader yet, so the first write cannot write; after the grant, the
		// same write succeeds.
		assertEquals("success {\"state\":\"CANNOT_WRITE\"}", xiekayi("writeXiekayi", WRITE));
		Phone.grantUsb(reader);
		assertEquals("success {\"state\":\"SUCCESS\"}", xiekayi("writeXiekayi", WRITE));
	}

	@Test
	public void writeRefusesIssuedCardsOtherIccidsAndMissingKeys() {
		readerWithCard(false);
		// This card was created as not blank, so the write is refused.
		assertEquals("success {\"state\":\"CANNOT_WRITE\"}", xiekayi("writeXiekayi", WRITE));

		ECard.destroy();
		readerWithCard(true);
		// The ICCID given must match the card's; afterwards a read shows the card still holds its
		// old IMSI.
		assertEquals("success {\"state\":\"CANNOT_WRITE\"}", xiekayi("writeXiekayi", WRITE.replace(ICCID, "89860099999999999999")));
		xiekayi("readXiekayi", "[]");
		Phone.grantUsb(reader);
		assertEquals("success {\"state\":\"SUCCESS\",\"ICCID\":\"" + ICCID + "|0000\",\"IMSI\":\"460009876543210|0000\"}",
				xiekayi("readXiekayi", "[]"));

		// Without an IMSI, the plugin answers with the text of the failed JSON lookup.
		assertEquals("error \"No value for IMSI\"", xiekayi("writeXiekayi", "[{\"ICCID\":\"" + ICCID + "\"}]"));
	}
}
