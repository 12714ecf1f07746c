/*
 * Checks that CTelephoneInfo reads SIM details and slot states from Robolectric's shadow
 * TelephonyManager. The test grants READ_PHONE_STATE, fills the shadow with fixed values, then
 * reads them back through the singleton, first with slot 2 absent and then with both slots ready.
 */
package bingo.touch.core.refect.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class CTelephoneInfoTest {

	@Test
	public void simInformationAndTheSlotStates() throws Exception {
		// Granted before any read, because the values come from a manager that requires this
		// permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager manager = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		ShadowTelephonyManager phone = shadowOf(manager);
		phone.setDeviceId("861234567890123");
		phone.setSimOperatorName("CMCC");
		phone.setSimCountryIso("cn");
		phone.setSimSerialNumber("89860012345678901234");
		phone.setSubscriberId("460009876543210");
		// Slot indexes start at 0, so index 0 is SIM 1 and index 1 is SIM 2.
		phone.setSimState(0, TelephonyManager.SIM_STATE_READY);
		phone.setSimState(1, TelephonyManager.SIM_STATE_ABSENT);
		CTelephoneInfo info = CTelephoneInfo.getCTelephoneInfo();

		assertSame(info, CTelephoneInfo.getCTelephoneInfo());
		// getSingleSimInfo returns a JSON array whose first object holds the SIM's fields under
		// these keys.
		JSONObject sim = info.getSingleSimInfo(manager).getJSONObject(0);
		assertEquals("861234567890123", sim.getString("deviceId"));
		assertEquals("CMCC", sim.getString("operatorName"));
		assertEquals("cn", sim.getString("simCountryIso"));
		assertEquals("89860012345678901234", sim.getString("simSerialNumber"));
		assertEquals("460009876543210", sim.getString("subscriberId"));

		// isSIM1Ready and isSIM2Ready take no manager, and the test calls each only after an
		// isDualSim call made with the slot states it wants checked.
		assertFalse(info.isDualSim(manager));
		assertTrue(info.isSIM1Ready());
		phone.setSimState(1, TelephonyManager.SIM_STATE_READY);
		assertTrue(info.isDualSim(manager));
		assertTrue(info.isSIM2Ready());
		// With both slots ready, the dual-SIM info holds one entry per slot.
		assertEquals(2, info.getDualSimInfo(manager).length());
	}
}
