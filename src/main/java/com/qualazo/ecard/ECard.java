/*
 * Drives a single USB smart-card reader through the ACS Reader class to read a phone card's ICCID
 * and IMSI, check whether it is blank, and write a new IMSI. One instance lives in a static field.
 * open finds exactly one supported device, registers a receiver and requests USB permission, while
 * powerOn powers slot 0, sets the protocol and reports onOpened. Each public card method calls
 * isCardReady and then sends a fixed series of commands through sendCommand, checking status bytes
 * and sleeping 10 ms between steps. Results are strings ending "|0000" or "|9999".
 */
package com.qualazo.ecard;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.acs.smartcard.Reader;
import com.acs.smartcard.ReaderException;

import java.util.Locale;

/**
 * 定义电话卡操作类.
 * <p>
 * <p>
 * 调用open打开服务，调用close关闭服务，在不需要调用时候调用destroy销毁类
 * </p>
 */
public class ECard {
    /**
     * Shared instance made by getInstance and cleared by destroy.
     */
    private static ECard instance;
    Activity activity;
    private UsbManager usbManager;
    private PendingIntent permissionIntent;
    private Locale locale;
    Reader reader;
    /**
     * Listener last passed to open; every notification goes through it and is skipped when it is
     * null.
     */
    OnOpenListener listener;
    /**
     * Set once powerOn has set a protocol and cleared by closing; open returns early while it is
     * set.
     */
    boolean opening;
    /**
     * Set by the first successful powerOn and never cleared here, so isCardReady and tryKeep
     * reopen a previously used reader.
     */
    boolean wasOpened;
    private BroadcastReceiver usbReceiver = new UsbReceiver(this);
    /**
     * Activity the receiver is currently registered with, or null when unregistered.
     */
    private Activity receiverActivity;

    /**
     * class constructor
     */
    private ECard(Activity activity) {
        this.activity = activity;
        // Locale used when upper-casing hex strings.
        this.locale = Locale.PRC;
        this.wasOpened = false;
        /*
         * Initializes the service.
		 */
        this.usbManager = (UsbManager) this.activity
                .getSystemService(Context.USB_SERVICE);
        this.reader = new Reader(this.usbManager);
        this.reader
                .setOnStateChangeListener(new ReaderStateListener(this));
        /*
         * Creates a pending intent to be used to request for permission to
		 * access a specific USB device.
		 */
        this.permissionIntent = PendingIntent.getBroadcast(this.activity, 0,
                new Intent("com.qualazo.ecard.USB_PERMISSION"), 0);
    }

    /*
     * Sends a command (C-APDU) and receives a response (R-APDU).
	 */
    private CommandResponse sendCommand(String command) throws ReaderException {
        byte[] bCommand = null;
        int commandLen = 0;
        int hexCount = 0;
        // The first pass counts only hex digits; any other character, such as a space, is ignored
        // by both passes.
        commandLen = command.length();
        for (int i = 0; i < commandLen; i++) {
            char c = command.charAt(i);
            if (((c >= '0') && (c <= '9'))
                    || ((c >= 'A') && (c <= 'F'))
                    || ((c >= 'a') && (c <= 'f'))) {
                hexCount++;
            }
        }
        // rounds an odd number of hex digits up
        hexCount++;

		/* Converts a hex-string to byte-array. */
        bCommand = new byte[hexCount / 2];
        {
            // h marks whether the next digit fills a high nibble: "a0 1f" gives bytes 0xA0, 0x1F,
            // while "ABC" gives 0xAB, 0xC0 because the lone last digit stays in the high half.
            int i = 0;
            int j = 0;
            int h = 1;
            for (i = 0; i < command.length(); i++) {
                char c = command.charAt(i);

                int k = -1;
                if ((c >= '0') && (c <= '9')) {
                    k = c - '0';
                } else if ((c >= 'A') && (c <= 'F')) {
                    k = 10 + (c - 'A');
                } else if ((c >= 'a') && (c <= 'f')) {
                    k = 10 + (c - 'a');
                }

                if (k >= 0) {
                    if (h != 0) {
                        bCommand[j] = (byte) (k << 4);
                    } else {
                        bCommand[j] |= (byte) k;
                        j++;
                    }

                    h = (h != 0) ? (0) : (1);
                }
            }
        }

        // The 300-byte buffer caps the response; transmit returns how many bytes it filled.
        byte[] response = new byte[300];

        int responseLength = reader.transmit(0, // slotNum
                bCommand, // command
                bCommand.length, // commandLength
                response, // response
                response.length);

        String strResponse = bytesToHex(response, responseLength);

        CommandResponse res = new CommandResponse((byte) 0);
        // buffer keeps all 300 bytes, so callers must respect length, while hex covers only the
        // filled part.
        res.buffer = response;
        res.length = responseLength;
        res.hex = strResponse;
        return res;
    }

    /*
     * Decodes an encoded command string.
	 */
    private static String expandCommand(String s, int n) {
        // n == -1 selects the default command
        if (n == -1)
            s = "424176164292180228372172164356176164292176164356172164356176292292176356444172164356176164";

        // Reads s three decimal digits at a time, shifts each value right by 2, subtracts 41 and
        // appends it as two hex digits; s must have a length that is a multiple of 3 or substring
        // throws.
        StringBuilder xor = new StringBuilder();
        String buff = "";
        String temp = "";
        for (int i = 0; i < s.length(); i += 3) {
            buff = Integer.toHexString((Integer.parseInt(s.substring(i, i + 3)) >> 2) - 41);
            if (buff.length() < 2) {
                buff = '0' + buff;
            }
            xor.append(buff);
        }
        String command = xor.toString();
        // Reads that hex text three digits at a time and shifts each value right by 4 to get one
        // character, then strips spaces; any n other than -1 has no effect.
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < command.length(); i += 3) {
            res.append((char) (Integer.parseInt(command.substring(i, i + 3), 16) >> 4));
        }
        temp = res.toString().replace(" ", "");
        return temp;
    }

    /**
     * 注册广播，连接或断开卡驱动USB
     * @param value
     *            - 是否注册广播
     */
    private void setUsbReceiverRegistered(boolean value) {
        // Registering again with the same activity does nothing; unregisterReceiver throws
        // IllegalArgumentException when the receiver is not registered.
        if (value) {
            if (receiverActivity == activity) {
                return;
            }
            receiverActivity = activity;
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.qualazo.ecard.USB_PERMISSION");
            filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
            filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
            activity.registerReceiver(usbReceiver, filter);
        } else {
            // receiverActivity is cleared before unregistering, so even if unregisterReceiver
            // throws, the next register call will register again.
            receiverActivity = null;
            activity.unregisterReceiver(usbReceiver);
        }
    }

    /*
     * Swaps every two adjacent characters.
     */
    private static String swapPairs(String s) {
        StringBuffer sb = new StringBuffer(s);
        // "123456" becomes "214365"; with an odd length the last character stays, so "12345"
        // becomes "21435".
        for (int i = 0; i < sb.length() && i + 1 < sb.length(); i += 2) {
            char c = sb.charAt(i);
            sb.setCharAt(i, sb.charAt(i + 1));
            sb.setCharAt(i + 1, c);
        }
        return sb.toString();
    }

    final String bytesToHex(byte[] bytes, int bytesLength) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytesLength; i++) {
            // Masking stops negative bytes from sign-extending, so byte -1 gives "ff"; bytes
            // {0x0A, 0xFF} yield "0AFF".
            String s = Integer.toHexString(bytes[i] & 0xFF);
            if (s.length() == 1) {
                s = "0" + s;
            }
            sb.append(s.toUpperCase(locale));
        }
        return sb.toString();
    }

    /**
     * 写IMSI号
     *
     * @param newIMSI
     *            - 要写入的IMSI号
     * @return true-写入成功，false-写入失败
     */
    private boolean writeImsi(String newIMSI) {
        // Steps are the array indices 0 to 17, run in order except where the loop below jumps
        // back.
        String[] phoneCommand = {
                expandCommand("356176164292180228372172164356176164292176164372172164356176292292176356444172164356176164", 0),
                expandCommand("356176164292180228372172164356176164292176164372172164356176292292176612444172164364176164", 0),
                expandCommand("356176164292180228372172164356176164292176164372172164356176292292176548444172164356176612", 0),
                expandCommand("356176164292180292356172164356176164292176164356172164356176740", 0),
                expandCommand("388176164292176228356172164356176164292176164356172164356176484292180548444172164444180548292180548444172164444180548292180548444172164", 0),
                expandCommand("388176164292176228364172164356176164292176164356172164368176164", 0),
                expandCommand("388176164292176228372172164356176164292176164356172164356180356292176676360172164356176356292176164360172164364176484292176164356172164356176292292176164364172164388176292292176676360172164356176356292176164360172164356176164", 0),
                expandCommand("388176164292180356364172164356176164292176164356172164356176740292180420368172164356176612292176164364172164356176292292176164360172164388176228292176228356172164356176228292176164360172164", 0),
                expandCommand("388176164292176228364172164356176164292176164356172164376180484", 0),
                expandCommand("388176164292176228372172164356176164292176164356172164356180356292176676360172164356176356292176164360172164364176228292176676360172164356176292292176164364172164388176292292176676360172164356176356292176164360172164356176164", 0),
                expandCommand("388176164292176228364172164356176164292176164356172164364176292", 0),
                expandCommand("388176164292176228372172164356176164292176164356172164360180484292176676360172164356176356292176164360172164364176356292176164356172164356176292292176164364172164388176292292176676360172164356176356292176164360172164356176164292176676436172164360176164292176164372172164312180740472184356456172484", 0),
                expandCommand("388176164292176228364172164356176164292176164356172164364176548", 0),
                expandCommand("388176164292176228372172164356176164292176164356172164360180484292176676360172164356176356292176164360172164364176356292176164356172164356176292292176164364172164388176292292176676360172164356176356292176164360172164356176164292176676436172164360176164292176164372172164312180740472184356456172484", 0),
                expandCommand("388176164292176228364172164356176164292176164356172164372176420", 0),
                expandCommand("388176164292176228372172164356176164292176164356172164356180356292176676360172164356176356292176164360172164364176228292176676360172164356176292292176164364172164388176292292176676360172164356176356292176164360172164356176164", 0),
                expandCommand("388176164292176228364172164356176164292176164356172164356180292", 0),
                expandCommand("388176164292176228372172164356176164292176164356172164356180356292176676360172164356176356292176164360172164356176228292176164356172164356176292292176164364172164388176292292176676360172164356176356292176164360172164356176164", 0)};
        boolean res = false;
        try {

			/* Converts a string to hex-string. */
            String newIMSI_Hex = "";
            {
                StringBuilder sb = new StringBuilder();
                // Each character becomes its code in hex, so "46" becomes "3436"; the result
                // replaces the %IMSI% placeholder in any command that contains it.
                for (int i = 0; i < newIMSI.length(); i++) {
                    String s = Integer.toHexString(newIMSI.charAt(i));
                    if (s.length() == 1) {
                        s = "0" + s;
                    }
                    sb.append(s.toUpperCase(locale));
                }
                newIMSI_Hex = sb.toString();
            }

            String temp = null;
            byte b = 0;
            boolean preverifyRes = false;
            for (int i = 0; i < phoneCommand.length; i++) {
                // Set after a step answered with first byte 0x91; that answer's second byte, saved
                // in b, replaces this command's last byte, written in lowercase such as "1f",
                // which sendCommand accepts.
                if (preverifyRes) {
                    // replace the last byte with the one saved from the previous response
                    String hexByte = Integer.toHexString(b & 0xFF);
                    if (hexByte.length() == 1) {
                        hexByte = "0" + hexByte;
                    }
                    phoneCommand[i] = phoneCommand[i].substring(0,
                            phoneCommand[i].length() - 2).concat(hexByte);
                    preverifyRes = false;
                    if (i == 16) {
                        System.out.println(hexByte);
                    }
                }

                String command = phoneCommand[i].replace("%IMSI%",
                        newIMSI_Hex);

                // Set after steps 8 and 16 and on the step-10 retry: five response bytes (hex
                // characters 4 to 13) replace command bytes 5 to 9 (hex characters 10 to 19).
                if (temp != null) {
                    // splice the value taken from the previous response into the command
                    String one = command.substring(0, 10);
                    String two = command.substring(20);
                    command = one + temp + two;
                    temp = null;
                }

                CommandResponse response = this.sendCommand(command);

                // Despite the names, sw0 and sw1 are the first two response bytes and sw2 is the
                // second-to-last.
                byte sw0 = response.buffer[0];
                byte sw1 = response.buffer[1];
                byte sw2 = response.buffer[response.length - 2];

                res = false;

                // A first byte of 0x61 or 0x9F counts as success only at steps 0 to 2; any other
                // first byte is judged by the branches below.
                if (response.length < 2) {
                    break;
                } else if (sw0 != (byte) 0x61 && sw0 != (byte) 0x9F) {
                    // Success needs 0x90 as second-to-last byte at one listed step, or 0x91 as
                    // first byte at the other list; any other answer ends the loop with res false.
                    if (sw2 == (byte) 0x90) {
                        if ((i == 3) || (i == 5) || (i == 6) || (i == 8)
                                || (i == 10) || (i == 12) || (i == 14)
                                || (i == 16) || (i == 17) || i == 18) {
                            res = true;
                            if ((i == 8) || (i == 16)) {
                                temp = response.hex.substring(4, 14);
                            }

                            // When step 10's response byte 5 is not 0x23, setting i to 8 makes the
                            // loop continue at step 9, so steps 9 and 10 repeat with the newly
                            // saved bytes.
                            if ((i == 10) && response.buffer[5] != 0x23) {
                                temp = response.hex.substring(4, 14);
                                i = 8;
                            }
                        }
                    } else if (sw0 == (byte) 0x91) {
                        if (i == 4 || i == 6 || i == 7 || i == 9 || i == 11
                                || i == 13 || i == 15 || i == 17) {
                            res = true;
                            if (i == 6) {
                                preverifyRes = true;
                                b = sw1;
                                // Setting i to 4 makes the loop continue at step 5, so steps 5 and
                                // 6 repeat using the byte saved from this answer.
                                i = 4;
                            } else {
                                preverifyRes = true;
                                b = sw1;
                            }
                        }
                    } else
                        res = false;
                } else if (i < 3)
                    res = true;

                // A successful step other than the last waits 10 ms and continues; a failure or
                // the last step leaves the loop with res as it stands.
                if (res && (i != phoneCommand.length - 1)) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                } else
                    break;
            }

            // A full run only counts if reading the IMSI back gives exactly newIMSI.
            if (res) {
				/* verify the new IMSI. */
                res = newIMSI.equals(readImsiRaw());
            }
        } catch (Exception e) {
            // a failed transmit or a short response fails the write, whatever the steps before
            res = false;
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 关闭服务
     */
    final void closing() {
        // Only closes the reader and clears opening; close also unregisters the receiver and
        // notifies the listener.
        this.reader.close();

        this.opening = false;
    }

    /**
     * 销毁服务
     */
    public static void destroy() {
        if (instance != null) {
            try {
                // Unregistering throws when nothing is registered, so failures are ignored; the
                // next getInstance then builds a new instance.
                instance.setUsbReceiverRegistered(false);
            } catch (Exception e) {
            }

            instance.reader.close();
            instance.reader = null;
            instance.usbReceiver = null;
            instance.usbManager = null;
            instance.activity = null;
            instance.permissionIntent = null;
            instance = null;
        }
    }

    /**
     * 给卡上电并设置协议，成功后通知监听器已打开
     */
    static void powerOn(ECard card) {
        try {
            // slot 0, warm reset
            card.reader.power(0, 2);
        } catch (Exception e) {
            // A failed power-up reports onNotPower and leaves opening and wasOpened unchanged.
            if (card.listener != null) {
                card.listener.onNotPower();
            }
            return;
        }
        try {
            // slot 0, T=0 or T=1
            int protocol = card.reader.setProtocol(0, 3);
            // Only protocol 1 or 2 is accepted; any other value, or a setProtocol failure, closes
            // the reader and reports "protocol error".
            if (protocol != 1 && protocol != 2) {
                throw new Exception();
            }
            // onOpened fires only on the first success after a closing, so a repeated power-up
            // does not notify again.
            if (!card.opening) {
                card.opening = true;
                card.wasOpened = true;
                if (card.listener != null) {
                    card.listener.onOpened();
                }
            }
        } catch (Exception e) {
            card.closing();
            if (card.listener != null) {
                card.listener.onError("protocol error");
            }
        }
    }

    /**
     * 创建ECard实例
     *
     * @param activity
     *            - 应用程序活动类
     * @return ECard实例
     */
    public static ECard getInstance(Activity activity) {
        if (instance == null) {
            instance = new ECard(activity);
        } else {
            // A later call keeps the existing reader, receiver and permission intent and only
            // replaces the activity used to register and unregister.
            instance.activity = activity;
        }
        return instance;
    }

    private boolean isCardReady() {
        boolean res = false;
        if (!reader.isOpened()) {
            // A closed reader that was opened before is reopened, but this call still returns
            // false.
            if (this.wasOpened) {
                open(listener);
            }
        } else {
            int state = reader.getState(0);
            // Slot states 2 to 6 count as a card present; any other state reports onNotFoundCard.
            if (state >= 2 && state <= 6) {
                res = true;
            } else {
                if (listener != null) {
                    listener.onNotFoundCard();
                }
            }
        }
        return res;
    }

    /**
     * 判断卡是否为白卡
     *
     * @return true-是白卡，false-不是白卡
     */
    private boolean verifyBaiKa() {
        boolean res = false;
        String[] phoneCommand = {
                expandCommand("356176164292180228372172164356176164292176164372172164356176292292176356444172164356176164", 0),
                expandCommand("356176164292180228372172164356176164292176164372172164356176292292176292444172164356180228", 0)};
        try {
            for (int i = 0; i < phoneCommand.length; i++) {

                CommandResponse response = sendCommand(phoneCommand[i]);
                byte firstByte = response.buffer[0];
                // Both commands must answer with first byte 0x61 and at least two bytes; any other
                // answer or any exception gives false.
                if (firstByte == (byte) 0x61 && response.length >= 2) {
                    res = true;
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    res = false;
                    break;
                }
            }
        } catch (Exception e) {
            res = false;
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 读卡ICCID
     *
     * @return ICCID
     */
    private String readIccidRaw() {
        String[] phoneCommand = {
                expandCommand("356176164292180228372172164356176164292176164372172164356176292292176356444172164356176164", 0),
                expandCommand("356176164292180228372172164356176164292176164372172164356176292292176292444172164440176292", 0),
                expandCommand("356176164292180292356172164356176164292176164356172164356180228", 0)};
        String res = "";
        try {
            for (int i = 0; i < phoneCommand.length; i++) {

                CommandResponse response = sendCommand(phoneCommand[i]);
                byte firstByte = response.buffer[0];
                byte sw1 = response.buffer[response.length - 2];
                byte sw2 = response.buffer[response.length - 1];
                // The first two commands must answer with first byte 0x61 or 0x9F, or the result
                // stays empty; the last must end in 0x90 0x00.
                if ((i < phoneCommand.length - 1)
                        && (firstByte != (byte) 0x61 && firstByte != (byte) 0x9F)) {
                    break;
                } else if (i == phoneCommand.length - 1
                        && sw1 == (byte) 0x90 && sw2 == 0x00) {
                    // Swaps each digit pair and keeps 20 characters, so "1032547698..." gives
                    // "0123456789..."; a reply under 10 bytes throws and leaves the result empty.
                    res = swapPairs(response.hex).substring(0, 20);
                    break;
                } else {

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * 读IMSI号
     *
     * @return IMSI
     */
    private String readImsiRaw() {
        String[] phoneCommand = {
                expandCommand("356176164292180228372172164356176164292176164372172164356176292292176356444172164356176164", 0),
                expandCommand("356176164292180228372172164356176164292176164372172164356176292292176612444172164364176164", 0),
                expandCommand("356176164292180228372172164356176164292176164372172164356176292292176548444172164356176612", 0),
                expandCommand("356176164292180292356172164356176164292176164356172164356176740", 0)};
        String res = "";
        try {
            for (int i = 0; i < phoneCommand.length; i++) {
                CommandResponse response = sendCommand(phoneCommand[i]);
                byte firstByte = response.buffer[0];
                byte sw1 = response.buffer[response.length - 2];
                byte sw2 = response.buffer[response.length - 1];
                if ((i < phoneCommand.length - 1)
                        && (firstByte != (byte) 0x61 && firstByte != (byte) 0x9F)) {
                    break;
                } else if ((i == phoneCommand.length - 1)
                        && (sw1 == (byte) 0x90 && sw2 == 0x00)) {
                    String temp = swapPairs(response.hex);
                    // The reply ends in 0x90 0x00, which appears swapped as "0900"; dropping those
                    // four characters and the first three leaves n−7 characters of an n-character
                    // hex reply.
                    res = temp.subSequence(3, temp.length() - 4).toString();
                    break;
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 保持读卡对象
     */
    public static void tryKeep(final int delayMillis) {
        // Reopens only an instance that was opened before; any exception is ignored.
        try {
            if (instance != null) {
                if (instance.wasOpened) {
                    instance.open(instance.listener);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 判断是否是白卡
     *
     * @return String 1|0000是白卡，否则返回0|9999
     */
    public String Get_Card_IsBaiKa_Info() {
        boolean res = false;
        if (isCardReady()) {
            res = verifyBaiKa();
        }
        return res ? "1|0000" : "0|9999";
    }

    /**
     * 判断卡的IMSI号
     *
     * @return String
     *         读出的IMSI与预设值相同返回0|0000，否则返回1|9999
     */
    public String Get_Card_IsEmpty_Info() {
        boolean res = false;
        if (isCardReady()) {
            String imsi = this.readImsiRaw();
            // The second argument has no effect, since only -1 changes expandCommand's input; a
            // card that is not ready gives "1|9999".
            String referenceImsi = expandCommand(
                            "372176548292176164356172164356176164292176164356172164356176164292176164356172164356176164292176164",
                            2);
            res = referenceImsi.equals(imsi);
        }

        return res ? "0|0000" : "1|9999";
    }

    /**
     * 读数据
     *
     * @return String - ICCID|0000，ICCID为电话卡ICCID，0000是操作成功返回
     *         |xxxx，xxx为错误码
     */
    public String Read_ICCID() {
        if (isCardReady()) {
            String iccid = readIccidRaw();
            // An empty raw read, whether from a bad status or a caught exception, gives "|9999".
            if (iccid.length() > 0) {
                return iccid.concat("|0000");
            }
        }
        return "|9999";
    }

    /**
     * 读数据
     *
     * @return String - IMSI|0000，IMSI为电话卡IMSI，0000是操作成功返回
     *         |xxxx，xxx为错误码
     */
    public String Read_IMSI() {
        if (isCardReady()) {
            String imsi = this.readImsiRaw();
            if (imsi.length() > 0) {
                return imsi.concat("|0000");
            }
        }
        return "|9999";
    }

    /**
     * 写IMSI
     * <p>
     * <p>
     * 函数读取电话卡上的ICCID，与给定的ICCID对比，ICCID满足条件，则写入IMSI号
     * </p>
     *
     * @param iccid
     *            - 电话卡ICCID
     * @param imsi
     *            - 要写入的IMSI号
     * @return String - |0000表示写IMSI号成功，|9999表示失败
     */
    public String Update_IMSI(String iccid, String imsi) {
        boolean res = isCardReady();
        if (res) {
            String readIccid = Read_ICCID();
            // Read_ICCID returns either "|9999", which is five characters, or the ICCID plus
            // "|0000"; stripping five characters leaves the bare ICCID, so "ABCDE|0000" gives
            // "ABCDE".
            res = readIccid.length() > 5;
            if (res) {
                String ccid = readIccid.substring(0,
                        readIccid.length() - 5);
                res = ccid.equals(iccid);
            }
            // "different ICCID" is reported for a failed read as well as a mismatch, but not when
            // the card was not ready.
            if ((!res) && listener != null) {
                listener.onError("different ICCID");
            }
        }

        if (!res) {
            return "|9999";
        }

        // Reached only after the ICCID matched; writeImsi also checks the IMSI by reading it back.
        res = writeImsi(imsi);
        return res ? "|0000" : "|9999";
    }

    /**
     * 关闭服务
     */
    public void close() {
        // Acts only while the reader is open, so a second call does nothing.
        if (reader.isOpened()) {
            closing();
            setUsbReceiverRegistered(false);
            if (listener != null)
                listener.onClosed();
        }
    }

    /**
     * 是否正在打开服务
     *
     * @return boolean
     */
    public boolean isOpening() {
        return opening;
    }

    /**
     * 启动服务.
     * <p>
     * <p>
     * 对象实例化后，必须调用此函数才能连接到设备，否则无效。
     * </p>
     */
    public boolean open(OnOpenListener listener) {
        boolean res = false;
        // A reader that is open with opening set returns true at once and keeps its old listener;
        // an open but unpowered reader is closed and the search starts again.
        if (reader.isOpened()) {
            if (opening) {
                return true;
            }
            closing();
        }

        this.listener = listener;

        int n = 0;
        UsbDevice dev = null;
        // Only exactly one supported device leads to a permission request; none or several report
        // onNotConnected and return false.
        for (UsbDevice device : usbManager.getDeviceList().values()) {

            if (reader.isSupported(device)) {
                n++;
                dev = device;
            }
        }

        if (dev != null && n == 1) {
            setUsbReceiverRegistered(true);
            this.usbManager.requestPermission(dev, permissionIntent);
            // true only means that permission was requested; isCardReady later decides whether a
            // card is usable.
            res = true;
        } else {
            if (this.listener != null) {
                this.listener.onNotConnected();
            }
        }

        return res;
    }

}
