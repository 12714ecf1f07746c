/*
 * Tests the "Bluetooth" printing plugin against a paired fake printer. init opens the device list,
 * the picked printer is connected, and print turns an XML receipt into bytes that Phone.paper
 * returns for the printer's address. Expected output is built with bytes and esc, so each
 * assertion lists the exact command bytes and GBK text in order. The tests also cover stop,
 * turning Bluetooth on when it is off, and the string and command helpers of Bluetooth.
 */
package bingo.touch.plugins.zhbluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import bingo.touch.core.Phone;
import bingo.touch.core.R;
import bingo.touch.core.refect.BTLinkActivity;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	private static final String PRINTER = "00:11:22:33:44:55";
	/**
	 * Each title and text element carries bold and align attributes, and the Chinese text checks
	 * that the output is GBK-encoded.
	 */
	private static final String RECEIPT = "[\"<content><info><title bold=\\\"true\\\">收据</title></info>"
			+ "<text align=\\\"right\\\" bold=\\\"true\\\">合计 12.50</text><text>谢谢</text></content>\"]";

	private BTLinkActivity activity;

	/**
	 * Turns Bluetooth on and pairs the printer before the activity starts. init then gives no
	 * immediate answer and waits for the user to pick the printer, and settle lets the connection
	 * finish before anything is printed.
	 */
	private void connect() throws Exception {
		Phone.bluetoothOn();
		Phone.pair("Receipt printer", PRINTER);
		activity = Phone.start(new Intent());
		assertNull(Phone.answer(activity.appView, "Bluetooth", "init", "[]"));
		assertTrue(Phone.pickInDeviceList(activity, PRINTER));
		Phone.settle();
	}

	/**
	 * Joins the parts in order, encoding strings as GBK and copying byte arrays as they are; a
	 * part of any other type fails the cast.
	 */
	private static byte[] bytes(Object... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			out.write(part instanceof String ? ((String) part).getBytes("GBK") : (byte[]) part);
		}
		return out.toByteArray();
	}

	/**
	 * Keeps the low 8 bits of each int, so values up to 255 come through unchanged.
	 */
	private static byte[] esc(int... codes) {
		byte[] bytes = new byte[codes.length];
		for (int i = 0; i < codes.length; i++) {
			bytes[i] = (byte) codes[i];
		}
		return bytes;
	}

	@Test
	public void initConnectsThePickedPrinterAndPrintSendsTheReceipt() throws Exception {
		connect();

		assertEquals("success null", Phone.answer(activity.appView, "Bluetooth", "print", RECEIPT));
		// In the expected bytes, bold="true" puts 27,69,1 before a line, and every line ends in
		// "\r\n" then 27,69,0. A right align gives 27,97,2, a missing align gives 27,97,0, and the
		// title inside info gets 27,97,1. The title is followed by 27,74,30 and the receipt ends
		// with 27,74,70.
		assertArrayEquals(bytes(esc(27, 97, 1), esc(27, 69, 1), "收据\r\n", esc(27, 69, 0), esc(27, 74, 30),
				esc(27, 97, 2), esc(27, 69, 1), "合计 12.50\r\n", esc(27, 69, 0),
				esc(27, 97, 0), "谢谢\r\n", esc(27, 69, 0), esc(27, 74, 70)), Phone.paper(PRINTER));

		// the printer's replies reach the plugin's handler
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER).createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getInputStreamFeeder().write(esc(0x10, 0x04));
		// The test only checks that handling the reply raises nothing.
		Phone.settle();
	}

	@Test
	public void stopDisconnectsAndPrintThenOpensTheDeviceList() throws Exception {
		connect();
		Phone.call(activity.appView, "Bluetooth", "stop", "[]");
		Phone.settle();

		// After stop, print has no connection: it gives no immediate answer, opens the device list
		// for a result and sends nothing to the printer.
		assertNull(Phone.answer(activity.appView, "Bluetooth", "print", RECEIPT));
		assertEquals(DeviceListActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals(0, Phone.paper(PRINTER).length);
	}

	@Test
	public void initWithBluetoothOffShowsAToastAndAsksToTurnItOn() throws Exception {
		activity = Phone.start(new Intent());
		// Bluetooth is off here, since connect was not called.
		Phone.call(activity.appView, "Bluetooth", "init", "[]");
		assertEquals("请您开启蓝牙！", ShadowToast.getTextOfLatestToast());

		// refused: the app says why and finishes
		assertTrue(Phone.answerBluetoothRequest(activity, false));
		// answerBluetoothRequest returns true because the app had a request pending.
		assertEquals(activity.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());

		// allowed: the connection service is there, so a later init and print reach the printer
		Phone.pair("Receipt printer", PRINTER);
		activity = Phone.start(new Intent());
		Phone.call(activity.appView, "Bluetooth", "init", "[]");
		assertTrue(Phone.answerBluetoothRequest(activity, true));
		// init is called again once Bluetooth is allowed, and only after that is the printer
		// picked.
		Phone.call(activity.appView, "Bluetooth", "init", "[]");
		assertTrue(Phone.pickInDeviceList(activity, PRINTER));
		Phone.settle();
		assertEquals("success null", Phone.answer(activity.appView, "Bluetooth", "print", RECEIPT));
		assertTrue(Phone.paper(PRINTER).length > 0);
	}

	@Test
	public void boldAlignmentAndTheCommandRules() throws Exception {
		connect();
		Phone.call(activity.appView, "Bluetooth", "print",
				"[\"<content><title bold=\\\"false\\\">A</title><text align=\\\"center\\\" bold=\\\"false\\\">B</text></content>\"]");
		// Without bold="true" no 27,69,1 comes first, yet 27,69,0 still follows each line. The
		// title outside info gets no alignment bytes, and center gives 27,97,1.
		assertArrayEquals(bytes("A\r\n", esc(27, 69, 0), esc(27, 74, 30), esc(27, 97, 1), "B\r\n", esc(27, 69, 0),
				esc(27, 74, 70)), Phone.paper(PRINTER));

		Bluetooth printer = new Bluetooth();
		// These out-of-range arguments are refused with false.
		assertFalse(printer.SetSnapMode((byte) 3));
		assertFalse(printer.FontUnderLine((byte) 3));
		assertFalse(printer.FontZoom((byte) 1, (byte) 3));
		// str interleaves the two strings character by character and appends whatever is left of
		// the longer one; for example, "ab" and "1234" give "a1b234".
		assertEquals("a1b2c3", printer.str("abc", "123"));
		assertEquals("a1b234", printer.str("ab", "1234"));
		assertEquals("a+b+c", Bluetooth.RepString("a-b-c", "-", "+"));
		// The last argument chooses case-insensitive matching: true replaces all three spellings
		// of "tab", while false replaces only the exact one.
		assertEquals("x x x", Bluetooth.RepStringX("Tab TAB tab", "tab", "x", true));
		assertEquals("Tab TAB x", Bluetooth.RepStringX("Tab TAB tab", "tab", "x", false));
		assertNull(Bluetooth.RepStringX(null, "a", "b", false));
	}
}
