/*
 * Tests the "IdCardReader" plugin's XinTong and YiShu readers over Bluetooth and USB OTG. Fake
 * readers hold static card, status and fault fields, and these decide what each read returns.
 * Every read answers with a JSON object whose state field gives the outcome, and a full read also
 * carries the card's fields and a base64 photo. The static fake state is reset before each test so
 * values set by one test cannot leak into the next.
 */
package com.gz.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Message;

import bingo.touch.core.Phone;
import bingo.touch.core.refect.BTLinkActivity;

import cn.com.senter.mediator.BluetoothCardReader;
import cn.com.senter.mediator.OTGCardReader;
import cn.com.senter.model.IdentityCardZ;

import com.gz.bluetooth.util.ImageChangeUtil;
import com.otg.idcard.OTGReadCardAPI;

import java.io.ByteArrayOutputStream;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IdCardReaderTest {

	private static final String READER = "00:11:22:33:44:66";
	private BTLinkActivity activity;
	private IdentityCardZ card;

	@Before
	public void start() {
		Phone.bluetoothOn();
		// Reads name a Bluetooth address, and only this paired address is treated as a reader.
		Phone.pair("ID reader", READER);
		activity = Phone.start(new Intent());
		card = new IdentityCardZ();
		card.name = "张三";
		card.sex = "男";
		card.ethnicity = "汉";
		card.birth = "19900101";
		card.address = "广州市天河区";
		card.cardNo = "440101199001011234";
		card.authority = "广州市公安局";
		card.period = "20100101-20300101";
		// A 32 by 40 JPEG photo lets the test check the decoded bitmap's size after the round trip
		// through base64.
		Bitmap photo = Bitmap.createBitmap(32, 40, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		card.avatar = jpeg.toByteArray();
		// These fields are static, so they are cleared here before each test.
		BluetoothCardReader.card = OTGCardReader.card = OTGReadCardAPI.card = null;
		BluetoothCardReader.status = OTGCardReader.status = null;
		OTGReadCardAPI.fault = 0;
	}

	private JSONObject read(String action, String args) throws Exception {
		String answer = Phone.answer(activity.appView, "IdCardReader", action, args);
		// The first 9 characters must be "success {", which shows the answer is a JSON object;
		// parsing starts at index 8, the brace.
		assertEquals("success {", answer.substring(0, 9));
		return new JSONObject(answer.substring(8));
	}

	/**
	 * XinTong answers put the address under "address" and YiShu answers under "adress", so the
	 * caller passes that key; the other keys are the same for both.
	 */
	private void assertCard(JSONObject json, String addressKey) throws Exception {
		assertEquals("张三", json.getString("name"));
		assertEquals("男", json.getString("sex"));
		assertEquals("汉", json.getString("enthnicity"));
		assertEquals("19900101", json.getString("birth"));
		assertEquals("广州市天河区", json.getString(addressKey));
		assertEquals("440101199001011234", json.getString("cardno"));
		assertEquals("广州市公安局", json.getString("authority"));
		assertEquals("20100101-20300101", json.getString("period"));
		Bitmap photo = ImageChangeUtil.base64ToBitmap(json.getString("bitmap"));
		assertEquals(32, photo.getWidth());
		assertEquals(40, photo.getHeight());
	}

	@Test
	public void xinTongOverBluetoothReadsTheCard() throws Exception {
		BluetoothCardReader.card = card;

		assertCard(read("readCardXinTong", "[\"" + READER + "\"]"), "address");
	}

	@Test
	public void xinTongOverOtgReadsTheCard() throws Exception {
		Phone.plugUsb(OTGCardReader.VENDOR_ID, true);
		OTGCardReader.card = card;

		assertCard(read("readCardXinTongOTG", "[]"), "address");
	}

	@Test
	public void xinTongOverOtgAnswersEveryFaultAndFallsBackToTheBluetoothReader() throws Exception {
		// no OTG reader, and no Bluetooth reader read before
		ReflectionHelpers.setStaticField(XinTongBluetooth.class, "mBlueReaderHelper", null);
		// With no OTG reader plugged and no Bluetooth reader to fall back on, the state is 6.
		assertEquals(6, read("readCardXinTongOTG", "[]").getInt("state"));

		// no OTG reader: the Bluetooth reader read last answers, after the call has returned
		BluetoothCardReader.status = "10";
		assertEquals(10, read("readCardXinTong", "[\"" + READER + "\"]").getInt("state"));
		BluetoothCardReader.status = "no card record";
		// This call gives no immediate answer; the state arrives after settle, as script evaluated
		// on the page.
		assertNull(Phone.call(activity.appView, "IdCardReader", "readCardXinTongOTG", "[]"));
		Phone.settle();
		assertTrue(shadowOf(activity.appView).getLastEvaluatedJavascript().contains("{\"state\":9}"));

		// the OTG reader: an empty reply, a status code, a reply that is no card record
		Phone.plugUsb(OTGCardReader.VENDOR_ID, true);
		// Plugging the reader leaves the OTG fake with no card, so its empty reply gives 9.
		assertEquals(9, read("readCardXinTongOTG", "[]").getInt("state"));
		OTGCardReader.status = "10";
		assertEquals(10, read("readCardXinTongOTG", "[]").getInt("state"));
		OTGCardReader.status = "no card record";
		assertEquals(9, read("readCardXinTongOTG", "[]").getInt("state"));
	}

	@Test
	public void yiShuOverBluetoothReadsTheCardWithBothActions() throws Exception {
		OTGReadCardAPI.card = card;

		for (String action : new String[] {"readCardYiShu", "readCardBlueTooth"}) {
			JSONObject json = read(action, "[\"" + READER + "\"]");
			// State 7 marks a full read for both YiShu actions.
			assertEquals(7, json.getInt("state"));
			assertCard(json, "adress");
		}
	}

	@Test
	public void yiShuOverOtgWaitsForTheReaderThenReadsTheCard() throws Exception {
		OTGReadCardAPI.card = card;
		// With no reader plugged the state is 14, with the reader plugged with false it is 15, and
		// only when plugged with true is the card read.
		assertEquals(14, read("readCardOTG", "[]").getInt("state"));

		Phone.plugUsb(OTGReadCardAPI.VENDOR_ID, false);
		assertEquals(15, read("readCardOTG", "[]").getInt("state"));

		Phone.plugUsb(OTGReadCardAPI.VENDOR_ID, true);
		JSONObject json = read("readCardOTG", "[]");
		assertEquals(7, json.getInt("state"));
		assertCard(json, "adress");
	}

	@Test
	public void imageChangeUtilTurnsABitmapIntoBase64AndBack() {
		Bitmap photo = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);

		// Encodes and then decodes the bitmap; its width and height must survive the trip.
		Bitmap back = ImageChangeUtil.base64ToBitmap(ImageChangeUtil.bitmapToBase64(photo));

		assertEquals(20, back.getWidth());
		assertEquals(30, back.getHeight());
	}

	@Test
	public void xinTongStatesForStatusCodesEmptyRepliesAndAddressesAndHandlerMessages() throws Exception {
		BluetoothCardReader.status = "10";
		assertEquals(10, read("readCardXinTong", "[\"" + READER + "\"]").getInt("state"));
		BluetoothCardReader.status = null;
		assertEquals(9, read("readCardXinTong", "[\"" + READER + "\"]").getInt("state"));
		// An empty address and an address with no paired device both give 6.
		assertEquals(6, read("readCardXinTong", "[\"\"]").getInt("state"));
		assertEquals(6, read("readCardXinTong", "[\"00:00:00:00:00:01\"]").getInt("state"));

		final JSONObject[] sent = new JSONObject[1];
		// Builds the reader directly with a callback that keeps the last JSON it is given, so
		// handler messages sent later can be checked one by one.
		new XinTongBluetooth(activity, new CallbackContext("reader", activity.appView) {
			@Override
			public void success(JSONObject message) {
				sent[0] = message;
			}
		}).readCardXinTong(null);
		assertEquals(6, sent[0].getInt("state"));
		// Each pair is a message code sent to the static uiHandler and the state it must produce;
		// Phone.idle runs the handler before each check.
		int[][] messages = {{30000003, 7}, {90000009, 9}, {90000001, 8}};
		for (int[] message : messages) {
			XinTongBluetooth.uiHandler.sendMessage(Message.obtain(null, message[0]));
			Phone.idle();
			assertEquals(message[1], sent[0].getInt("state"));
		}
		// For this code the message text decides the state: "no card found" gives 10 and
		// "net:timeout" gives 11.
		XinTongBluetooth.uiHandler.sendMessage(Message.obtain(null, 90000008, "no card found"));
		Phone.idle();
		assertEquals(10, sent[0].getInt("state"));
		XinTongBluetooth.uiHandler.sendMessage(Message.obtain(null, 90000008, "net:timeout"));
		Phone.idle();
		assertEquals(11, sent[0].getInt("state"));
	}

	@Test
	public void yiShuReaderCodesMapToStates() throws Exception {
		// An unpaired address gives 12, and a paired reader with no card gives 9.
		assertEquals(12, read("readCardYiShu", "[\"00:00:00:00:00:01\"]").getInt("state"));
		assertEquals(9, read("readCardYiShu", "[\"" + READER + "\"]").getInt("state"));
		// Each pair is a fault value set on the fake and the state expected from it.
		int[][] faults = {{42, 8}, {43, 13}};
		for (int[] fault : faults) {
			OTGReadCardAPI.fault = fault[0];
			assertEquals(fault[1], read("readCardBlueTooth", "[\"" + READER + "\"]").getInt("state"));
		}
	}
}
