/*
 * Exercises the "Page" plugin of a started BTLinkActivity through the Phone test helper. loadUrl
 * pushes a new web view onto pageStack, and that view becomes appView only after Phone.pageLoaded
 * reports it loaded. back pops the page and runs a script on the page beneath it. Each test starts
 * a fresh activity and keeps its first web view in first, and any call that must get past the page
 * guard waits through pause first.
 */
package bingo.touch.core.refect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import bingo.touch.core.AnimationManager;
import bingo.touch.core.Phone;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagePluginTest {

	/**
	 * Used both as a target URL and, after escaping "." and "?", as the start of a regular
	 * expression.
	 */
	private static final String PAGE = "file:///android_asset/www/index.html";
	private BTLinkActivity activity;
	private CordovaWebView first;

	@Before
	public void start() {
		activity = Phone.start(new Intent());
		// The starting page's web view; later pages are compared against it to see which one is
		// current.
		first = activity.appView;
	}

	/** Page calls within 500 ms of the last one are ignored, so each test waits that out. */
	private static void pause() throws InterruptedException {
		Thread.sleep(510);
	}

	/**
	 * Waits out the guard, then expects no immediate answer from loadUrl, since the result arrives
	 * only later; the page just pushed is read from the top of pageStack.
	 */
	private CordovaWebView loadPage(String args) throws InterruptedException {
		pause();
		assertNull(Phone.answer(activity.appView, "Page", "loadUrl", args));
		return activity.pageStack.lastElement().getWebView();
	}

	@Test
	public void loadUrlSlidesTheNewPageInOnceLoaded() throws Exception {
		CordovaWebView second = loadPage("[{\"url\":\"" + PAGE + "?tab=2\",\"params\":{\"id\":5},\"slideType\":\"right\"}]");

		assertEquals(2, activity.pageStack.size());
		String url = shadowOf(second).getLastLoadedUrl();
		// The loaded URL keeps the query and gains "&randomId=" followed by 36 hex digits and
		// dashes, so the regex checks that shape rather than a fixed value.
		assertTrue(url, url.matches(PAGE.replace(".", "\\.").replace("?", "\\?") + "\\?tab=2&randomId=[-0-9a-f]{36}"));
		// Until the new page reports it has loaded, the first page stays current.
		assertEquals(first, activity.appView);

		Phone.pageLoaded(second);
		assertEquals(second, activity.appView);
		assertEquals(View.GONE, first.getVisibility());
		assertEquals(View.VISIBLE, second.getVisibility());
		assertEquals("success {\"id\":5}", Phone.answer(second, "Page", "getPageParams", "[]"));
		// The current URI comes back JSON-encoded, where "/" is written as "\/", so the expected
		// text escapes the slashes the same way.
		assertEquals("success \"" + url.replace("/", "\\/") + "\"", Phone.answer(second, "Page", "getCurrentUri", "[]"));
	}

	@Test
	public void backSlidesThePreviousPageBackAndRunsTheScript() throws Exception {
		CordovaWebView second = loadPage("[{\"url\":\"" + PAGE + "\",\"slideType\":\"up\"}]");
		Phone.pageLoaded(second);
		// The back call comes from the second page and also falls under the 500 ms guard after the
		// load.
		pause();
		second.pluginManager.exec("Page", "back", "back1", "[\"window.saved = true;\"]");

		List<String> scripts = new ArrayList<String>();
		// Runs the main looper one task at a time, up to 1000 tasks, and records each new script
		// the first page evaluates, skipping repeats of the last one, so the order of the two
		// scripts can be checked.
		for (int i = 0; i < 1000 && scripts.size() < 2; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			String js = shadowOf(first).getLastEvaluatedJavascript();
			if (js != null && (scripts.isEmpty() || !scripts.get(scripts.size() - 1).equals(js))) {
				scripts.add(js);
			}
		}
		// Lets the slide and the page removal finish before the stack and the view tree are
		// checked.
		Phone.idleFor(1000);

		assertEquals("window.saved = true;", scripts.get(0));
		assertTrue(scripts.get(1).startsWith("window.callbackWakeUp="));
		assertEquals(first, activity.appView);
		assertEquals(View.VISIBLE, first.getVisibility());
		assertEquals(1, activity.pageStack.size());
		assertEquals(-1, activity.root.indexOfChild(second));
	}

	@Test
	public void backOnTheLastPageFinishesTheActivity() throws Exception {
		pause();
		// With only one page on the stack, back has no page to return to.
		Phone.call(first, "Page", "back", "[\"\"]");

		assertTrue(activity.isFinishing());
		assertTrue(activity.pageStack.isEmpty());
	}

	@Test
	public void refreshReloadsTheCurrentPage() {
		Phone.call(first, "Page", "refresh", "[]");

		assertEquals(1, shadowOf(first).getReloadInvocations());
	}

	@Test
	public void slideTypeFallbackDoubleCallGuardParamlessPagesAndOppositeDirections() throws Exception {
		// "sideways" is no known slide type, so the page is stored with "left".
		loadPage("[{\"url\":\"" + PAGE + "\",\"slideType\":\"sideways\"}]");
		assertEquals("left", activity.pageStack.lastElement().getSlideType());
		// The first page was started with no params and answers with an empty object.
		assertEquals("success {}", Phone.answer(first, "Page", "getPageParams", "[]"));

		// Sent without pause, within 500 ms of the previous load, so the guard drops it and the
		// stack stays at two pages.
		Phone.call(first, "Page", "loadUrl", "[{\"url\":\"" + PAGE + "\"}]");
		assertEquals(2, activity.pageStack.size());

		assertEquals("right", AnimationManager.getOptSlideType("left"));
		assertEquals("left", AnimationManager.getOptSlideType("right"));
		assertEquals("down", AnimationManager.getOptSlideType("up"));
		assertEquals("up", AnimationManager.getOptSlideType("down"));
	}
}
