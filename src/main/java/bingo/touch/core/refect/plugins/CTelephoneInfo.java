/*
 * Gathers SIM and device details for one or two SIM slots. Per-slot TelephonyManager methods
 * taking an int slot are invoked by reflection, trying names ending in "Gemini" first and the
 * plain names second. setCTelephoneInfo uses this to set a readiness flag for each slot.
 * getDualSimInfo uses it to build one JSON object per slot, while getSingleSimInfo uses the
 * standard no-argument getters. A lazily created shared instance keeps the readiness flags. Only
 * those two flags are assigned in this class; every other field keeps its initial value.
 */
package bingo.touch.core.refect.plugins;

import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CTelephoneInfo {
	private String iNumeric1;
	private String iNumeric2;
	private String iDataConnected1;
	/**
	 * The only field with an initial value; "0" makes isDataConnected2 return false.
	 */
	private String iDataConnected2 = "0";
	private String simCountryIso1;
	private String simCountryIso2;
	private String imeiSIM1;
	private String imeiSIM2;
	private boolean isSIM1Ready;
	private boolean isSIM2Ready;
	private String deviceSoftwareVersion1;
	private String deviceSoftwareVersion2;
	private String voiceMailAlphaTag1;
	private String voiceMailAlphaTag2;
	private String voiceMailNumber1;
	private String voiceMailNumber2;
	private String line1Number;
	private String line2Number;
	private String networkType1;
	private String networkType2;
	private String simSerialNumber1;
	private String simSerialNumber2;

	private String subscriberId1;
	private String subscriberId2;

	/**
	 * Created on the first getCTelephoneInfo call; the constructor is package-private, so other
	 * packages must use that method.
	 */
	private static CTelephoneInfo instance;

	CTelephoneInfo() {
	}

	public String getImeiSIM1() {
		return imeiSIM1;
	}

	public String getImeiSIM2() {
		return imeiSIM2;
	}

	public boolean isSIM1Ready() {
		return isSIM1Ready;
	}

	public boolean isSIM2Ready() {
		return isSIM2Ready;
	}

	/**
	 * Refreshes the SIM states and reports whether the second slot is ready.
	 */
	public boolean isDualSim(TelephonyManager telephonyManager) {
		// Recomputes both flags first, so the answer reflects the current SIM state; the phone
		// counts as dual only when slot 1 reads ready.
		this.setCTelephoneInfo(telephonyManager);
		return this.isSIM2Ready;
	}

	public String getLine1Number() {
		return line1Number;
	}

	public String getLine2Number() {
		return line2Number;
	}

	public String getNetworkType1() {
		return networkType1;
	}

	public String getNetworkType2() {
		return networkType2;
	}

	public String getSimSerialNumber1() {
		return simSerialNumber1;
	}

	public String getSimSerialNumber2() {
		return simSerialNumber2;
	}

	public String getSubscriberId1() {
		return subscriberId1;
	}

	public String getSubscriberId2() {
		return subscriberId2;
	}

	public boolean isDataConnected1() {
		// "1" or "2" counts as connected; null or any other string gives false, since
		// TextUtils.equals accepts nulls.
		return TextUtils.equals(iDataConnected1, "2") || TextUtils.equals(iDataConnected1, "1");
	}

	public String getiNumeric1() {
		return iNumeric1;
	}

	public String getiNumeric2() {
		return iNumeric2;
	}

	public String getiDataConnected1() {
		return iDataConnected1;
	}

	public String getiDataConnected2() {
		return iDataConnected2;
	}

	public String getSimCountryIso1() {
		return simCountryIso1;
	}

	public String getSimCountryIso2() {
		return simCountryIso2;
	}

	public String getDeviceSoftwareVersion1() {
		return deviceSoftwareVersion1;
	}

	public String getDeviceSoftwareVersion2() {
		return deviceSoftwareVersion2;
	}

	public String getVoiceMailAlphaTag1() {
		return voiceMailAlphaTag1;
	}

	public String getVoiceMailAlphaTag2() {
		return voiceMailAlphaTag2;
	}

	public String getVoiceMailNumber1() {
		return voiceMailNumber1;
	}

	public String getVoiceMailNumber2() {
		return voiceMailNumber2;
	}

	public static synchronized CTelephoneInfo getCTelephoneInfo() {
		if (instance == null) {
			instance = new CTelephoneInfo();
		}
		return instance;
	}

	public boolean isDataConnected2() {
		return TextUtils.equals(iDataConnected2, "2") || TextUtils.equals(iDataConnected2, "1");
	}

	public String getINumeric1() {
		return iNumeric1;
	}

	public String getINumeric2() {
		return iNumeric2;
	}

	/**
	 * When imeiSIM2 is set, returns the first of iNumeric1 and iNumeric2 that is longer than one
	 * character. Otherwise, or when neither qualifies, it returns iNumeric1, which may be null.
	 */
	public String getINumeric() {
		if (this.imeiSIM2 != null) {
			if (iNumeric1 != null && iNumeric1.length() > 1) {
				return iNumeric1;
			} else if (iNumeric2 != null && iNumeric2.length() > 1) {
				return iNumeric2;
			}

		}
		return iNumeric1;
	}

	public void setCTelephoneInfo(TelephonyManager telephonyManager) {
		// The standard state seeds slot 0, and slot 1 starts false. Each reflective read
		// overwrites a flag only if it succeeds, so when both name sets fail slot 0 keeps the
		// standard state. When the Gemini slot-1 read fails after slot 0 succeeded, the plain
		// names reread both slots.
		isSIM1Ready = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
		isSIM2Ready = false;
		try { // 获取双卡手机两个卡的状态
			isSIM1Ready = getSIMStateBySlot("getSimStateGemini", 0, telephonyManager);
			isSIM2Ready = getSIMStateBySlot("getSimStateGemini", 1, telephonyManager);
		} catch (GeminiMethodNotFoundException e) {
			e.printStackTrace();
			try {
				isSIM1Ready = getSIMStateBySlot("getSimState", 0, telephonyManager);
				isSIM2Ready = getSIMStateBySlot("getSimState", 1, telephonyManager);
			} catch (GeminiMethodNotFoundException ex) {
				ex.printStackTrace();
			}
		}
	}

	// 获取手机sim卡相关信息
	private static String getOperatorBySlot(String methodName, int slotID, TelephonyManager telephonyManager)
			throws GeminiMethodNotFoundException {
		String value = null;
		try {
			// The lookup uses the runtime class of the manager, so methods added by a
			// device-specific subclass are found; getMethod only sees public methods, inherited
			// ones included.
			Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
			Class<?>[] parameter = new Class[1];
			parameter[0] = int.class;
			Method method = telephonyClass.getMethod(methodName, parameter);

			Object[] obParameter = new Object[1];
			obParameter[0] = slotID;
			Object result = method.invoke(telephonyManager, obParameter);

			if (result != null) {
				value = result.toString();
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, whether a missing method, an access or invocation error, or an
			// exception thrown inside it, becomes GeminiMethodNotFoundException so callers switch
			// to the other name set. A null result is not a failure and yields null.
			throw new GeminiMethodNotFoundException(methodName);
		}
		return value;
	}

	private static boolean getSIMStateBySlot(String methodName, int slotID, TelephonyManager telephonyManager)
			throws GeminiMethodNotFoundException {

		boolean issim = false;
		try {
			Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
			Class<?>[] parameter = new Class[1];
			parameter[0] = int.class;
			Method method = telephonyClass.getMethod(methodName, parameter);

			Object[] obParameter = new Object[1];
			obParameter[0] = slotID;
			Object result = method.invoke(telephonyManager, obParameter);

			if (result != null) {
				// The result's string is parsed as an int and compared with SIM_STATE_READY. A
				// non-numeric result throws inside the try and so also ends as
				// GeminiMethodNotFoundException.
				int simState = Integer.parseInt(result.toString());
				if (simState == TelephonyManager.SIM_STATE_READY) {
					issim = true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new GeminiMethodNotFoundException(methodName);
		}
		return issim;
	}
	/**
	 * 获取双卡信息
	 */
	public JSONArray getDualSimInfo(TelephonyManager telephonyManager){
		JSONArray simInfoArray = new JSONArray();
		// Always two entries, slot 0 then slot 1, even when a slot is empty; values that could not
		// be read are null.
		simInfoArray.put(getSlotIdSimInfo(0, telephonyManager));
		simInfoArray.put(getSlotIdSimInfo(1, telephonyManager));
		return simInfoArray;
	}

	public JSONObject getSlotIdSimInfo(int slotId,TelephonyManager telephonyManager){
		String deviceId, operatorName, simCountryIso, subscriberId, simSerialNumber;
		deviceId = operatorName = simCountryIso = subscriberId = simSerialNumber = null;
		// The reads run in order, and a failure in any of them switches to the plain names,
		// including the ones whose results are discarded. For example, a missing
		// getNetworkTypeGemini discards nothing already read but rereads every field with the
		// plain names. If the plain set also fails partway, values read before the failure stay
		// and the rest remain null.
		try {
			deviceId = getOperatorBySlot("getDeviceIdGemini", slotId, telephonyManager);
			// 运营商的名字
			operatorName = getOperatorBySlot("getSimOperatorGemini", slotId, telephonyManager);
			// 手机号
			telephonyManager.getLine1Number();
			// 用户唯一标识，如中国移动为每一个SIM卡分配的唯一标识，就是IMSI
			subscriberId = getOperatorBySlot("getSubscriberIdGemini", slotId, telephonyManager);
			// SIM卡序列号
			simSerialNumber = getOperatorBySlot("getSimSerialNumberGemini", slotId, telephonyManager);
			// 网络类型
			getOperatorBySlot("getNetworkTypeGemini", slotId, telephonyManager);
			//国家名称
			simCountryIso = getOperatorBySlot("getSimCountryIsoGemini", slotId, telephonyManager);
			// 手机软件版本号
			getOperatorBySlot("getDeviceSoftwareVersionGemini", slotId, telephonyManager);
			getOperatorBySlot("getVoiceMailAlphaTagGemini", slotId, telephonyManager);
			getOperatorBySlot("getVoiceMailNumberGemini", slotId, telephonyManager);

		} catch (GeminiMethodNotFoundException e1) {
			e1.printStackTrace();
			try {
				deviceId = getOperatorBySlot("getDeviceId", slotId, telephonyManager);
				// 运营商的名字
				operatorName = getOperatorBySlot("getSimOperator", slotId, telephonyManager);
				telephonyManager.getLine1Number();
				// 用户唯一标识，如中国移动为每一个SIM卡分配的唯一标识，就是IMSI
				subscriberId = getOperatorBySlot("getSubscriberId", slotId, telephonyManager);
				// SIM卡序列号
				simSerialNumber = getOperatorBySlot("getSimSerialNumber", slotId, telephonyManager);
				// The plain fallback asks for the network type without a slot argument, and the
				// result is not used.
				telephonyManager.getNetworkType();
				simCountryIso = getOperatorBySlot("getSimCountryIso", slotId, telephonyManager);
				getOperatorBySlot("getDeviceSoftwareVersion", slotId, telephonyManager);
				getOperatorBySlot("getVoiceMailAlphaTag", slotId, telephonyManager);
				getOperatorBySlot("getVoiceMailNumber", slotId, telephonyManager);
				
			} catch (GeminiMethodNotFoundException e) {
				e.printStackTrace();
			}
		}
		Map<String, String> simInfo = new HashMap<String, String>();
		simInfo.put("deviceId", deviceId);
		simInfo.put("operatorName", operatorName);
		simInfo.put("simCountryIso", simCountryIso);
		simInfo.put("subscriberId", subscriberId);
		simInfo.put("simSerialNumber", simSerialNumber);
		return new JSONObject(simInfo);
	}
	/**
	 * 获取单卡信息
	 */
	public JSONArray getSingleSimInfo(TelephonyManager telephonyManager){
		// Uses the standard getters for the default subscription and returns a one-element array
		// whose object has the same keys as each getSlotIdSimInfo object.
		String deviceId = telephonyManager.getDeviceId();
		// 手机号码，可能不可用
		telephonyManager.getLine1Number();
		String simOperatorName = telephonyManager.getSimOperatorName();
		String simCountryIso = telephonyManager.getSimCountryIso();
		String simSerialNumber = telephonyManager.getSimSerialNumber();
		String subscriberId = telephonyManager.getSubscriberId();
		telephonyManager.getNetworkType();
		telephonyManager.getDeviceSoftwareVersion();
		telephonyManager.getVoiceMailAlphaTag();
		telephonyManager.getVoiceMailNumber();
		Map<String, String> simInfo = new HashMap<String, String>();
		// IMEI
		simInfo.put("deviceId", deviceId);
		// 运营商的名字
		simInfo.put("operatorName", simOperatorName);
		simInfo.put("simCountryIso", simCountryIso);
		simInfo.put("subscriberId", subscriberId);
		simInfo.put("simSerialNumber", simSerialNumber);
		JSONArray simInfoArray = new JSONArray();
		simInfoArray.put(new JSONObject(simInfo));
		return simInfoArray;
	}
	/**
	 * Thrown by the reflective helpers on any lookup or call failure, with the method name as its
	 * message; callers catch it to try the next name set.
	 */
	private static class GeminiMethodNotFoundException extends Exception {

		private static final long serialVersionUID = -3241033488141442594L;

		public GeminiMethodNotFoundException(String info) {
			super(info);
		}
	}
}
