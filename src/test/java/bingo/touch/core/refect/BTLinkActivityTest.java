package bingo.touch.core.refect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import bingo.touch.core.Phone;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BTLinkActivityTest {

	@Test
	public void startLoadsTheStartPageWithSpinnerAndSplashForTheSplashTime() {
		BTLinkActivity activity = Phone.start(new Intent(Intent.ACTION_MAIN));

		assertEquals(1, activity.pageStack.size());
		assertEquals(activity.appView, activity.pageStack.firstElement().getWebView());
		assertEquals("file:///android_asset/www/index.html", shadowOf(activity.appView).getLastLoadedUrl());
		ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("应用启动中", shadowOf(spinner).getMessage());
		assertTrue(spinner.isShowing());
		assertTrue(activity.customSplashDialog.isShowing());

		Phone.idleFor(2900);
		assertTrue(activity.customSplashDialog.isShowing());
		Phone.idleFor(100);
		assertNull(activity.customSplashDialog);
		assertFalse(spinner.isShowing());
	}

	@Test
	public void startUrlExtrasBecomeThePageItsParamsAndTheToken() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("orderId", "A-17");
		Intent intent = new Intent(Intent.ACTION_MAIN)
				.putExtra("startUrl", "file:///android_asset/www/index.html#orders")
				.putExtra("extraParams", params)
				.putExtra("accessToken", "portal-token");
		BTLinkActivity activity = Phone.start(intent);

		assertEquals("file:///android_asset/www/index.html#orders", shadowOf(activity.appView).getLastLoadedUrl());
		assertEquals("success {\"orderId\":\"A-17\"}", Phone.answer(activity.appView, "Page", "getPageParams", "[]"));
		assertEquals("portal-token", activity.getRuntimeVariable("SSO_ACCESSTOKEN", null));
		activity.setSSOToken("new-token");
		assertEquals("new-token", activity.getRuntimeVariable("SSO_ACCESSTOKEN", null));
	}

	@Test
	public void aMapThatIsNoJsonShowsAToast() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("amount", Double.NaN);
		Phone.start(new Intent().putExtra("startUrl", "file:///android_asset/www/index.html").putExtra("extraParams", params));

		assertEquals("传入的参数格式不正确", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void propertyHelperReadsTypedAndTextValuesAndDefaultsMissingKeys() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("debug", true);
		bundle.putString("debugText", "true");
		bundle.putInt("time", 3000);
		bundle.putString("timeText", "1500");
		bundle.putDouble("rate", 0.5);
		bundle.putString("rateText", "2.5");
		bundle.putString("url", "http://localhost/sso");
		PropertyHelper helper = new PropertyHelper(bundle);

		assertTrue(helper.getBooleanProperty("debug", false));
		assertTrue(helper.getBooleanProperty("debugText", false));
		assertFalse(helper.getBooleanProperty("missing", false));
		assertEquals(3000, helper.getIntegerProperty("time", 0));
		assertEquals(1500, helper.getIntegerProperty("timeText", 0));
		assertEquals(7, helper.getIntegerProperty("missing", 7));
		assertEquals(0.5, helper.getDoubleProperty("rate", 0), 0);
		assertEquals(2.5, helper.getDoubleProperty("rateText", 0), 0);
		assertEquals("http://localhost/sso", helper.getStringProperty("url", ""));
		assertEquals("none", helper.getStringProperty("time", "none"));
		assertEquals(3000, Phone.start(new Intent()).propertyHelper.getIntegerProperty("splashscreenTime", 0));
	}
}
