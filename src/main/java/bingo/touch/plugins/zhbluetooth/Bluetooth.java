/*
 * Drives a Bluetooth serial printer from the web layer as a Cordova plugin. initialize checks the
 * default adapter and either asks the user to enable it or creates a BluetoothChatService that
 * reports back through mHandler. The init and print actions open DeviceListActivity; the chosen
 * address arrives in onActivityResult, which asks the service to connect. The handler then sets or
 * clears isConnected as the service reports its state. Once connected, print parses an XML
 * document and turns each element into formatting byte commands and GBK-encoded text lines,
 * written to the service in document order.
 */
package bingo.touch.plugins.zhbluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import bingo.touch.core.R;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Bluetooth extends CordovaPlugin {

	// debug
	private static final String TAG = "BluetoothChat";
	/**
	 * Switches on the debug log calls guarded by if (D).
	 */
	private static final boolean D = true;

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	/**
	 * The two request codes let onActivityResult tell the device picker apart from the
	 * enable-Bluetooth prompt, since both report to this plugin.
	 */
	private static final int REQUEST_ENABLE_BT = 2;

	// Message types sent from the BluetoothChatService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * mHandler acts on MESSAGE_STATE_CHANGE, MESSAGE_READ, MESSAGE_DEVICE_NAME and MESSAGE_TOAST;
	 * MESSAGE_WRITE has no case there.
	 */
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	// Key names received from the BluetoothChatService Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	// Layout Views

	private ArrayAdapter<String> mConversationArrayAdapter;

	// String buffer for outgoing messages
	private StringBuffer mOutStringBuffer;

	// Name of the connected device
	private String mConnectedDeviceName = null;
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the chat services
	private BluetoothChatService mChatService = null;

	/**
	 * The hosting activity, used as the Context for the list adapter, the toasts and the device
	 * list intent.
	 */
	private Context context = null;

	private CordovaInterface cordova;
	/**
	 * Callback of the most recent execute call; onActivityResult reports socket errors to it, so
	 * it belongs to whichever action opened the device picker.
	 */
	private CallbackContext cb = null;

	// Sends the text of the view when the return key is released
	private TextView.OnEditorActionListener mWriteListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView view, int actionId,
				KeyEvent event) {
			// Only the key-up event of an IME_NULL action sends, so a single Enter press fires
			// once rather than on both down and up.
			if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
				String message = view.getText().toString();
				sendMessage(message);
			}
			Log.i(TAG, "END onEditorAction");
			return true;
		}
	};

	/**
	 * Without an adapter it returns after a toast, leaving mChatService null. When Bluetooth is
	 * off it asks the user to enable it and defers creating the service to the REQUEST_ENABLE_BT
	 * result; otherwise it creates the service right away.
	 */
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		try {
			context = cordova.getActivity();
			this.cordova = cordova;
			mConversationArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null) {
				Toast.makeText(cordova.getActivity(),
						"Bluetooth is not available", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				cordova.setActivityResultCallback(this);
				cordova.getActivity().startActivityForResult(enableIntent,
						REQUEST_ENABLE_BT);
			} else if (mChatService == null) {
				mChatService = new BluetoothChatService(cordova.getActivity(),
						mHandler);
				mOutStringBuffer = new StringBuffer("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public boolean execute(String action, JSONArray args,
			CallbackContext context) throws JSONException {
		// Stored before dispatch so that the result of an activity started here can be reported to
		// this caller.
		cb = context;
		if (action.equals("init")) {
			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
				Intent deviceListIntent = new Intent(this.context,
						DeviceListActivity.class);
				cordova.setActivityResultCallback(this);
				cordova.getActivity().startActivityForResult(deviceListIntent,
						REQUEST_CONNECT_DEVICE);
			} else {
				Toast.makeText(this.context, "请您开启蓝牙！", Toast.LENGTH_LONG)
						.show();
			}
		} else if (action.equals("print")) {
			// isConnected changes only through mHandler and onDestroy, so until the service
			// reports STATE_CONNECTED a print request opens the picker instead of printing.
			if (isConnected) {
				try {
					this.PrintXml(args.getString(0));
					// Success is reported once PrintXml returns; parse and read errors are
					// reported through error instead.
					cb.success();
				} catch (XmlPullParserException e) {
					cb.error(e.getMessage());
					e.printStackTrace();
				} catch (IOException e) {
					cb.error(e.getMessage());
					e.printStackTrace();
				}
			} else {
				// When not connected the document is not printed; the device picker is opened so
				// that a later print request can go through.
				if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
					try {
						Intent deviceListIntent = new Intent(this.context,
								DeviceListActivity.class);
						cordova.setActivityResultCallback(this);
						cordova.getActivity().startActivityForResult(deviceListIntent,
								REQUEST_CONNECT_DEVICE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(this.context, "请您开启蓝牙！", Toast.LENGTH_LONG)
							.show();
				}
			}

		} else if (action.equals("stop")) {
			// Stops the service and clears isConnected through the same method the framework calls
			// on teardown.
			this.onDestroy();
		}
		return true;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D)
			Log.d(TAG, "onActivityResult " + resultCode);
		switch (requestCode) {

		case REQUEST_CONNECT_DEVICE:

			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// The chosen address is shown to the user, then resolved to a device and handed to
				// mChatService.connect; isConnected becomes true only when mHandler later receives
				// STATE_CONNECTED.
				Toast.makeText(cordova.getActivity(), "" + address,
						Toast.LENGTH_SHORT).show();
				// Get the BLuetoothDevice object

				BluetoothDevice device = mBluetoothAdapter
						.getRemoteDevice(address);
				try {
					device.createRfcommSocketToServiceRecord(BluetoothChatService.SPP_UUID);
				} catch (IOException e1) {
					cb.error(e1.getMessage());
					e1.printStackTrace();
				}

				// Attempt to connect to the device
				mChatService.connect(device);
			}
			break;
		// Reached after the prompt started by initialize or by mHandler.
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Enabling succeeded, so the service that initialize did not create is created
				// now.
				mChatService = new BluetoothChatService(cordova.getActivity(),
						mHandler);
				mOutStringBuffer = new StringBuffer("");
			} else {
				Log.d(TAG, "BT not enabled");
				Toast.makeText(cordova.getActivity(), R.string.bt_not_enabled_leaving,
						Toast.LENGTH_SHORT).show();
				// Refusing to enable Bluetooth finishes the hosting activity, not just this
				// plugin.
				cordova.getActivity().finish();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared before stopping the service, so a print request after stop goes back to the
		// device picker.
		this.isConnected = false;
		if (mChatService != null)
			mChatService.stop();
		if (D)
			Log.e(TAG, "--- ON DESTROY ---");
	}

	private void ensureDiscoverable() {
		if (D)
			Log.d(TAG, "ensure discoverable");
		// Asks for 300 seconds of discoverability only when the adapter is not already connectable
		// and discoverable.
		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			cordova.getActivity().startActivity(discoverableIntent);
		}
	}
	/**
	 * Written only by mHandler and onDestroy; execute reads it to choose between printing and
	 * opening the device picker.
	 */
	private boolean isConnected = false;
	// The Handler that gets information back from the BluetoothChatService
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				if (D)
					Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				// STATE_CONNECTED sets isConnected and STATE_CONNECTING changes nothing.
				switch (msg.arg1) {
				case BluetoothChatService.STATE_CONNECTED:

					Log.i(TAG, "Connected");
					isConnected = true;
					break;
				case BluetoothChatService.STATE_CONNECTING:
					break;
				// The value 1 is handled like STATE_NONE: the link is treated as down and, if
				// Bluetooth is now disabled, the user is asked to enable it again.
				case 1: // listening
				case BluetoothChatService.STATE_NONE:
					Log.i(TAG, "Disconnected");
					isConnected = false;
					BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
							.getDefaultAdapter();
					if (mBluetoothAdapter == null) {
						Toast.makeText(cordova.getActivity(),
								"本机没有找到蓝牙硬件或驱动存在问题", Toast.LENGTH_SHORT)
								.show();

					}
					if (!mBluetoothAdapter.isEnabled()) {
						Intent enableIntent = new Intent(
								BluetoothAdapter.ACTION_REQUEST_ENABLE);
						cordova.getActivity().startActivityForResult(
								enableIntent, REQUEST_ENABLE_BT);
					}
					break;
				}
				break;
			case MESSAGE_READ:
				// Only the first msg.arg1 bytes are valid; they are decoded with the platform
				// default charset and appended to the conversation list with the device name as
				// prefix.
				byte[] readBuf = (byte[]) msg.obj;
				// construct a string from the valid bytes in the buffer
				String readMessage = new String(readBuf, 0, msg.arg1);
				mConversationArrayAdapter.add(mConnectedDeviceName + ":  "
						+ readMessage);
				break;
			case MESSAGE_DEVICE_NAME:
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				Toast.makeText(cordova.getActivity().getApplicationContext(),
						"" + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
				break;
			case MESSAGE_TOAST:
				Toast.makeText(cordova.getActivity().getApplicationContext(),
						msg.getData().getString(TOAST), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	/**
	 * Shows a toast and returns unless the service reports STATE_CONNECTED.
	 */
	private void sendMessage(String message) {
		// Check that we're actually connected before trying anything
		if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
			Toast.makeText(cordova.getActivity(), R.string.not_connected, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// Check that there's actually something to send
		if (message.length() > 0) {
			// Reset out string buffer to zero
			mOutStringBuffer.setLength(0);

		}
	}

	/**
	 * Interleaves str2 into str1 one character at a time and appends whatever is left over, e.g.
	 * str("ab", "123") gives "a1b23".
	 */
	public String str(String str1, String str2) {
		char[] chars1 = str1.toCharArray(); // 将字符串对象中的字符转换为一个字符数组
		char[] chars2 = str2.toCharArray(); // 将字符串对象中的字符转换为一个字符数组

		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(chars1);
		int offset = 1;
		int step = 2;

		// Each character lands at 2*i+1 while str1 still has characters: "ab" becomes "a1b", then
		// "a1b2". From i = length of str1 the step drops to 0 and the offset is the buffer length,
		// so the "3" is appended at the end.
		for (int i = 0; i < str2.length(); i++) {
			if (i >= chars1.length) {
				offset = stringBuffer.length();
				step = 0;
			}
			stringBuffer.insert((step * i) + offset, chars2[i]);
		}
		return stringBuffer.toString(); // 将字符数组转换为字符串，并返回。
	}

	/**
	 * 
	 * 打印字符串
	 * 
	 * @param str
	 * 
	 *            字符串内容
	 * 
	 * @return 返回值 true,false
	 * 
	 */
	public boolean printContent(String str) {
		try {
			// Text is encoded as GBK before writing, and the method returns true in every case,
			// including when the encoding is unavailable.
			mChatService.write(str.getBytes("GBK"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * 
	 * 打印指令
	 * 
	 * @param byarrayCommand
	 * 
	 *            指令
	 * 
	 * @return 返回值 true,false
	 * 
	 */
	public boolean setCommand(byte byarrayCommand[]) {
		// Bytes go to the service unchanged and the result is always true.
		mChatService.write(byarrayCommand);
		return true;
	}

	public boolean PrintStr(String str) {
		return printContent(str);
	}

	public boolean PrintStrLine(String str) {
		return printStrLine(str);
	}

	public boolean printStrLine(String str) {
		// Appends a carriage return and line feed, so each call ends its own line.
		return printContent(str + "\r\n");

	}

	/**
	 * 
	 * 打印机响铃蜂鸣
	 * 
	 * @return 返回值 true,false
	 * 
	 */
	public boolean PrinterBeep() {
		byte byarrayTmp[] = new byte[] {};
		setCommand(byarrayTmp);
		return true;
	}

	/**
	 * 
	 * 打印机换行
	 * 
	 * @return 返回值 true,false
	 * 
	 */
	public boolean PrintLF() {
		byte byarrayTmp[] = new byte[] {};
		setCommand(byarrayTmp);
		return true;
	}

	/**
	 * 
	 * 打印机换行
	 * 
	 * @return 返回值 true,false
	 * 
	 */
	public boolean PrintCR() {
		byte byarrayTmp[] = new byte[] {};
		setCommand(byarrayTmp);
		return true;
	}

	/**
	 * 
	 * 连接数据密码打印机
	 * 
	 * @return 返回值 true,false
	 * 
	 */
	public boolean PrinterWake() {
		// Eight zero bytes are sent, then the thread pauses 300 ms; an interrupt ends the pause
		// early and is ignored.
		byte byarrayTmp[] = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		setCommand(byarrayTmp);
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {

		}
		return true;
	}

	/**
	 * 
	 * 走纸至黑标
	 * 
	 * @return 返回值 true,false
	 * 
	 */
	public boolean FeedToBlack() {
		byte byarrayTmp[] = new byte[] {};
		setCommand(byarrayTmp);
		return true;
	}

	/**
	 * 
	 * 打印机重置
	 * 
	 * @return 返回值 true,false
	 * 
	 */
	public boolean PrinterReset() {
		byte byarrayTmp[] = new byte[] {};
		setCommand(byarrayTmp);
		return true;
	}

	/**
	 * 
	 * 设置粗体是否打印
	 * 
	 * @param check
	 * 
	 *            check: 0:正常 1:粗体
	 * 
	 * @return 返回值 true,false
	 * 
	 */
	public boolean FontBold(byte check) {
		// The caller's flag is passed through as the third byte without a range check.
		byte byarrayTmp[] = new byte[] { 27, 69, check };
		setCommand(byarrayTmp);
		return true;
	}

	/**
	 * 
	 * 设置双高双宽是否打印
	 * 
	 * @param check
	 * 
	 *            check: 0:正常 1:双高双宽
	 * 
	 * @return 返回值 true,false
	 * 
	 */
	public boolean FontDouble(byte check) {
		byte byarrayTmp[] = new byte[] { 27, 71, check };
		setCommand(byarrayTmp);
		return true;
	}

	/**
	 * 
	 * 设置下划线是否打印
	 * 
	 * @param check
	 * 
	 *            check: 0:正常 1:一点线 2:二点线
	 * 
	 * @return 返回值 true,false
	 * 
	 */
	public boolean FontUnderLine(byte check) {
		// The array is built before the range check; values above 2 return false and nothing is
		// sent, while negative bytes pass the check.
		byte byarrayTmp[] = new byte[] { 27, 45, check };
		if (check > 2)
			return false;
		setCommand(byarrayTmp);
		return true;
	}

	/**
	 * 
	 * 设置横纵坐标放大
	 * 
	 * @param x
	 * @param y
	 * 
	 *            取值: 0 1 2
	 * 
	 * @return 返回值 true,false
	 * 
	 */
	public boolean FontZoom(byte x, byte y) {
		// Out-of-range values return false before anything is written.
		if (x > 2 || y > 2)
			return false;
		return setCommand(new byte[] {});
	}

	/**
	 * 
	 * <br>
	 * 描述: 打开code128 模式打印条码
	 * 
	 */
	public boolean Code128() {
		byte byarrayTmp[] = new byte[] {};
		return setCommand(byarrayTmp);
	}

	/**
	 * 
	 * 设置整体字符顺时针旋转
	 * 
	 * @param check
	 * 
	 *            check: 0:无旋转 1：90° 3：180 4：270
	 * 
	 * @return 返回值 true,false
	 * 
	 */
	public boolean SetRotation(byte check) {
		// The third byte is overwritten with check, which is not range checked.
		byte byarrayTmp[] = new byte[] { 27, 86, 1 };
		byarrayTmp[2] = check;
		return setCommand(byarrayTmp);
	}

	/**
	 * 
	 * 设置靠左，居中，靠右打印
	 * 
	 * @param check
	 * 
	 *            check: 0:靠左 1:居中 2. 靠右当然消息内容要大于一行
	 * 
	 * @return 返回值 true,false
	 * 
	 */
	public boolean SetSnapMode(byte check) {
		// Values above 2 return false without sending; the accepted value replaces the third byte.
		byte byarrayTmp[] = new byte[] { 27, 97, 0 };
		if (check > 2)
			return false;
		byarrayTmp[2] = check;
		return setCommand(byarrayTmp);
	}

	/**
	 * 
	 * 设置左右偏移量
	 * 
	 * @param ntab
	 * 
	 * @return 返回值 true,false
	 * 
	 */
	public boolean SetLeftMargin(byte ntab) {
		byte byarrayTmp[] = new byte[] { 29, 76, 1, 1 };
		// Splits the value into a low and a high byte, low first; because ntab is a byte, the high
		// byte is 0 for any non-negative input, e.g. 20 gives 20 then 0.
		byarrayTmp[2] = (byte) ((ntab) % 256);
		byarrayTmp[3] = (byte) ((ntab) / 256);
		setCommand(byarrayTmp);
		return true;
	}

	/**
	 * 
	 * 设置行间距
	 * 
	 * @param ntab
	 * 
	 *            范围：0~255
	 * 
	 * @return 返回值 true,false
	 * 
	 */
	public boolean SetLineSpace(int ntab) {
		byte byarrayTmp[] = new byte[] { 27, 51, 60 };
		// The cast keeps the low eight bits, so 0 to 255 map directly: 200 becomes the signed byte
		// -56, whose bit pattern is 200.
		byarrayTmp[2] = (byte) ntab;

		setCommand(byarrayTmp);
		return true;
	}

	/**
	 * 
	 * 走纸
	 * 
	 * @param ntab
	 * 
	 *            范围：0~255
	 * 
	 * @return 返回值 true,false
	 * 
	 */
	public boolean Feed(int ntab) {
		byte byarrayTmp[] = new byte[] { 27, 74, 3 };
		// Same low-eight-bit cast as SetLineSpace; PrintXml calls it with 30 after each title and
		// 70 at the end of the document.
		byarrayTmp[2] = (byte) ntab;
		setCommand(byarrayTmp);
		return true;
	}

	/**
	 * 
	 * 绝对位置向
	 * 
	 * @param ntab
	 * 
	 *            范围：0~0xFFFF
	 * 
	 * @return 返回值 true,false
	 * 
	 */
	public boolean SetAbsPos(int ntab) {
		byte byarrayTmp[] = new byte[] { 27, 36, 1, 1 };
		// Low byte first: 300 gives 300 % 256 = 44 in the third byte and 300 / 256 = 1 in the
		// fourth. Values from 0 to 0xFFFF fit in these two bytes.
		byarrayTmp[2] = (byte) ((ntab) % 256);
		byarrayTmp[3] = (byte) ((ntab) / 256);
		setCommand(byarrayTmp);
		return true;
	}

	/**
	 * 
	 * 字符替换
	 * 
	 * @param source
	 * 
	 *            需要替换字符串
	 * 
	 * @param before
	 * 
	 *            被替换的字符
	 * 
	 * @param after
	 * 
	 *            替换成的字符
	 * 
	 * @return 替换后的字符串
	 * 
	 */
	public static String RepString(String source, String before, String after) {
		// Case-sensitive form of RepStringX.
		return RepStringX(source, before, after, false);
	}

	/**
	 * 
	 * 字符替换
	 * 
	 * @param source
	 * 
	 *            需要替换字符串
	 * 
	 * @param before
	 * 
	 *            被替换的字符
	 * 
	 * @param after
	 * 
	 *            替换成的字符
	 * 
	 * @param ignoreCase
	 * 
	 *            true: 不区分大小写
	 * 
	 * @return 替换后的字符串
	 * 
	 */
	public static String RepStringX(String source, String before, String after,
			boolean ignoreCase) {
		String result = "";
		String strTmp = "";
		int index = 0;
		// A null in any argument returns source unchanged, including a null source.
		if ((source == null) || (before == null) || (after == null)) {
			return source;
		}

		// Matching uses lower-cased copies, but the pieces appended come from the original source,
		// so unmatched text keeps its case. For example, RepStringX("aXbx", "x", "-", true) finds
		// index 1 in "axbx", builds "a-", continues on "bx", and returns "a-b-".
		if (ignoreCase) {
			before = before.toLowerCase();
			do {
				strTmp = source.toLowerCase();
				index = strTmp.indexOf(before);
				if (index != -1) {
					result = result + source.substring(0, index) + after;
					source = source.substring(index + before.length());
				} else
					break;
			} while (true);
		} else {
			do {
				index = source.indexOf(before);
				if (index != -1) {
					result = result + source.substring(0, index) + after;
					source = source.substring(index + before.length());
				} else
					break;
			} while (true);
		}
		// Whatever follows the last match is appended unchanged.
		return result + source;
	}

	/*
	 * Expected input: <content> <info> <title bold="true">...</title> </info>
	 * <text align="left" bold="true">...</text> ... </content>
	 */
	public boolean PrintXml(String xmlstr) throws XmlPullParserException,
			IOException {
		// Walks the document event by event; only start tags named info, title and text emit
		// output, and other elements produce nothing.
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xmlstr));
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if ("info".equals(parser.getName())) {
					// An info element switches to centred output, which stays in effect for its
					// children until a text element sets its own alignment.
					this.SetSnapMode((byte) 1);

				} else if ("title".equals(parser.getName())) {

					// A title is bold when bold is "true" and also when the attribute is missing;
					// any other value leaves the current bold setting.
					String boldValue = parser.getAttributeValue("",
							"bold");
					if (boldValue != null) {
						if ("true".equals(boldValue)) {
							this.FontBold((byte) (1));
						}
					}
					else
						this.FontBold((byte) (1));
					// nextText reads the element's text and leaves the parser on its end tag, so
					// the following next() moves past the element. After the line, bold is
					// switched off and 30 units of paper are fed.
					this.PrintStrLine(parser.nextText());
					this.FontZoom((byte) 1, (byte) 1);
					this.FontBold((byte) (0));
					this.Feed(30);

				} else if ("text".equals(parser.getName())) {
					// left, center and right map to 0, 1 and 2, and a missing align means left; an
					// unrecognised value leaves the previous alignment in place.
					String alignvalue = parser.getAttributeValue("", "align");
					if (alignvalue != null) {
						if (alignvalue.equals("left")) {
							this.SetSnapMode((byte) 0);
						} else if (alignvalue.equals("center")) {
							this.SetSnapMode((byte) 1);
						} else if (alignvalue.equals("right")) {
							this.SetSnapMode((byte) 2);
						}
					}
					else
							this.SetSnapMode((byte) 0);
					// The variable is reused for the bold attribute; text is bold only when bold
					// equals "true", and bold is switched off again after each line.
					alignvalue = parser.getAttributeValue("",
							"bold");
					if (alignvalue != null) {
						if (alignvalue.equals("true")) {
							this.FontBold((byte) (1));
						}
					}
					this.PrintStrLine(parser.nextText());
					this.FontBold((byte) (0));

				}
				break;
			}
			eventType = parser.next();
		}
		// A final feed of 70 follows the last element, even for a document with no printable
		// elements.
		this.Feed(70);

		return true;
	}
}
