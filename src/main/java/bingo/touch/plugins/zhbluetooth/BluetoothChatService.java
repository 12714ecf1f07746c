package bingo.touch.plugins.zhbluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The connection to the printer over RFCOMM (Serial Port Profile). Its state changes, the
 * device's name, what the printer sends and failures go to the plugin's handler as
 * Bluetooth.MESSAGE_*.
 */
public class BluetoothChatService {

	private static final String TAG = "BluetoothChatService";
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final Handler handler;
	private int state = STATE_NONE;
	private BluetoothSocket socket;
	private OutputStream outStream;

	public BluetoothChatService(Context context, Handler handler) {
		this.handler = handler;
	}

	public synchronized int getState() {
		return state;
	}

	private synchronized void setState(int state) {
		this.state = state;
		handler.obtainMessage(Bluetooth.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/**
	 * Connects to the device on a thread of its own, dropping any earlier connection.
	 */
	public synchronized void connect(final BluetoothDevice device) {
		stop();
		setState(STATE_CONNECTING);
		new Thread("ConnectThread") {
			public void run() {
				BluetoothSocket connecting = null;
				try {
					connecting = device.createRfcommSocketToServiceRecord(SPP_UUID);
					connecting.connect();
					connected(connecting, device.getName());
				} catch (IOException e) {
					Log.e(TAG, "connect failed", e);
					close(connecting);
					fail("Unable to connect device");
				}
			}
		}.start();
	}

	private synchronized void connected(final BluetoothSocket connectedSocket, String deviceName)
			throws IOException {
		socket = connectedSocket;
		outStream = connectedSocket.getOutputStream();
		final InputStream inStream = connectedSocket.getInputStream();
		Message msg = handler.obtainMessage(Bluetooth.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(Bluetooth.DEVICE_NAME, deviceName);
		msg.setData(bundle);
		handler.sendMessage(msg);
		setState(STATE_CONNECTED);
		Thread reader = new Thread("ConnectedThread") {
			public void run() {
				byte[] buffer = new byte[1024];
				try {
					int bytes;
					while ((bytes = inStream.read(buffer)) != -1) {
						handler.obtainMessage(Bluetooth.MESSAGE_READ, bytes, -1, buffer.clone()).sendToTarget();
					}
				} catch (IOException e) {
					Log.e(TAG, "disconnected", e);
				}
				if (socket == connectedSocket) {
					fail("Device connection was lost");
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Writes to the connected printer; nothing is written while unconnected.
	 */
	public synchronized void write(byte[] out) {
		if (state != STATE_CONNECTED) {
			return;
		}
		try {
			outStream.write(out);
			outStream.flush();
		} catch (IOException e) {
			Log.e(TAG, "write failed", e);
		}
	}

	public synchronized void stop() {
		BluetoothSocket old = socket;
		socket = null;
		outStream = null;
		close(old);
		if (state != STATE_NONE) {
			setState(STATE_NONE);
		}
	}

	private synchronized void fail(String text) {
		socket = null;
		outStream = null;
		setState(STATE_NONE);
		Message msg = handler.obtainMessage(Bluetooth.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(Bluetooth.TOAST, text);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	private static void close(BluetoothSocket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}
}
