/*
 * Runs a script of calls against the app and prints a readable trace. run takes the first word of
 * each line as a command. It either sets up the fakes or the intent, or, for any other word,
 * starts the activity when first needed and sends the call. call then plays the user's part and
 * prints what changed. start lines must come before the first call line, because the intent is
 * used when the activity starts. Fields carry the activity, the plugged SIM reader and the printer
 * address from line to line.
 */
package example;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.telephony.TelephonyManager;

import bingo.touch.core.Phone;
import bingo.touch.core.refect.BTLinkActivity;
import bingo.touch.core.refect.plugins.CTelephoneInfo;

import cn.com.senter.mediator.BluetoothCardReader;
import cn.com.senter.mediator.OTGCardReader;
import cn.com.senter.model.IdentityCardZ;

import com.acs.smartcard.Reader;
import com.acs.smartcard.SimCard;
import com.otg.idcard.OTGReadCardAPI;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Starts the app as Android does and runs the lines of a calls file (-Dcalls, see README.md):
 * the devices around the phone, then the page's plugin calls, printing what each sends back.
 * Between calls it does the phone's part: pages load, the user allows Bluetooth and the USB reader
 * when the app asks and picks the printer in the device list.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private BTLinkActivity activity;
	private UsbDevice simReader;
	private String printer;

	@Test
	public void run() throws Exception {
		Phone.bluetoothOn();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// The file path comes from the system property calls, with the bundled calls.txt as the
		// default; all lines are read before any of them runs.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "src/test/java/example/calls.txt")))) {
			// Splits the line into the command word and the rest; a blank line trims to "" and
			// splits into one empty word.
			String[] parts = line.trim().split("\\s+", 2);
			if (parts[0].isEmpty() || parts[0].startsWith("#")) {
				continue;
			}
			String rest = parts.length > 1 ? parts[1] : "";
			// Only setup lines carry a JSON object; for call lines the rest is the action and
			// arguments, and json stays empty.
			JSONObject json = new JSONObject(rest.startsWith("{") ? rest : "{}");
			if (parts[0].equals("start")) {
				// optString with a null default puts a null extra when the key is absent.
				intent.putExtra("startUrl", json.optString("startUrl", null));
				intent.putExtra("accessToken", json.optString("accessToken", null));
				if (json.has("extraParams")) {
					// Intent extras need a serializable value, so the object is copied into a
					// HashMap.
					intent.putExtra("extraParams", toMap(json.getJSONObject("extraParams")));
				}
			} else if (parts[0].equals("printer")) {
				printer = json.getString("address");
				Phone.pair(json.getString("name"), printer);
				// Bluetooth was turned on at the start, and "off" on a printer line turns it off
				// again so init must ask the user.
				if (json.optString("bluetooth").equals("off")) {
					Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
				}
			} else if (parts[0].equals("sim")) {
				Reader.card = new SimCard(json.getString("ICCID"), json.getString("IMSI"), json.getBoolean("blank"));
				// The reader is plugged with false, and it is granted after each later call.
				simReader = Phone.plugUsb(Reader.VENDOR_ID, false);
			} else if (parts[0].equals("idcard")) {
				idCard(json);
			} else if (parts[0].equals("phone")) {
				phone(json);
			} else {
				// The activity starts at the first line that is neither setup nor start, using the
				// intent as built so far.
				if (activity == null) {
					start(intent);
				}
				// For a plugin call, the rest holds the action and, if given, its JSON arguments,
				// which default to "[]"; for telephony, the first word is the method name.
				String[] call = rest.split("\\s+", 2);
				if (parts[0].equals("telephony")) {
					System.out.println(line + "\n  -> " + telephony(call[0]));
				} else {
					call(parts[0], call[0], call.length > 1 ? call[1] : "[]");
				}
			}
		}
	}

	private void start(Intent intent) {
		activity = Phone.start(intent);
		System.out.println("started: " + activity.appView.getUrl() + ", params " + activity.pageStack.peek().getParams()
				+ ", SSO_ACCESSTOKEN " + activity.getRuntimeVariable("SSO_ACCESSTOKEN", null) + ", spinner \""
				+ Shadows.shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage() + "\", splash showing "
				+ activity.customSplashDialog.isShowing());
		// Idles for the configured splash time, 3000 ms by default, so the second print shows the
		// state after the splash period.
		int splashTime = activity.propertyHelper.getIntegerProperty("splashscreenTime", 3000);
		Phone.idleFor(splashTime);
		// A null customSplashDialog is read as the splash having gone.
		System.out.println("after " + splashTime + " ms: splash " + (activity.customSplashDialog == null ? "gone" : "showing")
				+ ", spinner " + (ShadowDialog.getLatestDialog().isShowing() ? "showing" : "gone"));
	}

	private void call(String service, String action, String args) throws Exception {
		CordovaWebView page = activity.appView;
		// Kept so that a script evaluated later can be told apart from one that was already there.
		String before = Shadows.shadowOf(page).getLastEvaluatedJavascript();
		String answer = Phone.call(page, service, action, args);
		System.out.println(service + " " + action + " " + args + "\n  -> " + (answer != null ? answer : "(no answer)"));
		// Each helper returns true only if the app had asked, so these messages print only when
		// the user acted.
		if (Phone.answerBluetoothRequest(activity, true)) {
			System.out.println("  the app asked to turn Bluetooth on; the user allowed");
		}
		if (Phone.pickInDeviceList(activity, printer)) {
			System.out.println("  the device list opened; the user picked " + printer);
		}
		Phone.settle();
		// A plugged SIM reader is granted after every call, answering any permission request the
		// call made.
		if (simReader != null) {
			Phone.grantUsb(simReader);
		}
		// loadUrl pushes a page that does not become current until it reports loaded, so that
		// report is made here.
		if (!activity.pageStack.isEmpty() && activity.pageStack.lastElement().getWebView() != activity.appView) {
			Phone.pageLoaded(activity.pageStack.lastElement().getWebView());
		}
		String later = Shadows.shadowOf(page).getLastEvaluatedJavascript();
		// Prints the later script only if it changed and differs from the immediate answer.
		if (later != null && !later.equals(before) && !later.equals(answer)) {
			System.out.println("  later -> " + later);
		}
		if (printer != null) {
			byte[] paper = Phone.paper(printer);
			StringBuilder hex = new StringBuilder();
			for (byte b : paper) {
				hex.append(String.format("%02X ", b));
			}
			if (paper.length > 0) {
				// Control characters other than the newline become dots, so "谢谢\r\n" prints as
				// "谢谢." followed by a line break.
				System.out.println("  printer received: " + hex + "\n  as text: "
						+ new String(paper, "GBK").replaceAll("[\\x00-\\x09\\x0B-\\x1F]", "."));
			}
		}
		// Once the activity is finishing, appView's URL is not printed.
		System.out.println("  pages: " + activity.pageStack.size() + (activity.isFinishing() ? ", activity finished"
				: ", current " + activity.appView.getUrl()));
	}

	private static void idCard(JSONObject json) throws Exception {
		IdentityCardZ card = new IdentityCardZ();
		// Missing fields become empty strings, but the photo path and the reader address must be
		// given.
		card.name = json.optString("name");
		card.sex = json.optString("sex");
		card.ethnicity = json.optString("ethnicity");
		card.birth = json.optString("birth");
		card.address = json.optString("address");
		card.cardNo = json.optString("cardNo");
		card.authority = json.optString("authority");
		card.period = json.optString("period");
		card.avatar = Files.readAllBytes(Paths.get(json.getString("photo")));
		// The same card goes into all three fakes, so every read action finds it.
		BluetoothCardReader.card = card;
		OTGCardReader.card = card;
		OTGReadCardAPI.card = card;
		// status defaults to null and fault defaults to 0.
		BluetoothCardReader.status = OTGCardReader.status = json.optString("status", null);
		OTGReadCardAPI.fault = json.optInt("fault");
		Phone.pair("ID reader", json.getString("reader"));
		// otg plugs both USB readers with true.
		if (json.optBoolean("otg")) {
			Phone.plugUsb(OTGCardReader.VENDOR_ID, true);
			Phone.plugUsb(OTGReadCardAPI.VENDOR_ID, true);
		}
	}

	private static void phone(JSONObject json) throws Exception {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		ShadowTelephonyManager phone = Shadows.shadowOf(telephonyManager());
		phone.setDeviceId(json.getString("deviceId"));
		phone.setSimOperatorName(json.getString("operatorName"));
		phone.setSimCountryIso(json.getString("simCountryIso"));
		phone.setSimSerialNumber(json.getString("simSerialNumber"));
		phone.setSubscriberId(json.getString("subscriberId"));
		// Slot states are TelephonyManager SIM_STATE values given as ints, with slot1 at index 0.
		phone.setSimState(0, json.getInt("slot1State"));
		phone.setSimState(1, json.getInt("slot2State"));
	}

	private static Object telephony(String method) {
		CTelephoneInfo info = CTelephoneInfo.getCTelephoneInfo();
		TelephonyManager manager = telephonyManager();
		if (method.equals("isDualSim")) {
			// Java evaluates the concatenation left to right, so isDualSim is called with the
			// current manager before the two ready checks, which take no manager.
			return info.isDualSim(manager) + " (SIM1 ready " + info.isSIM1Ready() + ", SIM2 ready " + info.isSIM2Ready() + ")";
		}
		// Any name other than isDualSim and getDualSimInfo gives the single-SIM info.
		return method.equals("getDualSimInfo") ? info.getDualSimInfo(manager) : info.getSingleSimInfo(manager);
	}

	private static TelephonyManager telephonyManager() {
		return (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Copies top-level keys only; nested objects and arrays stay as JSON values.
	 */
	private static HashMap<String, Object> toMap(JSONObject json) throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			map.put(key, json.get(key));
		}
		return map;
	}
}
