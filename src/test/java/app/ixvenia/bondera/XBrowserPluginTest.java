package app.ixvenia.bondera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XBrowserPluginTest {

	private final WebLayer page = new WebLayer();

	private static String error(JSObject answer) {
		assertFalse(answer.getBool("success"));
		return answer.getJSObject("error").getString("message");
	}

	@Test
	public void startsAndRejectsAMissingOrNonWebUrlThroughTheBridge() {
		JSObject answer = page.call("open");
		assertEquals("XBrowser", answer.getString("pluginId"));
		assertEquals("Invalid URL", error(answer));
		assertEquals("Invalid URL", error(page.call("open", "url", "ftp://example.com/")));
	}

	@Test
	public void openExternalStartsOnlyHttpsLinksInANewTask() {
		assertEquals("Only https links can be opened", error(page.call("openExternal", "url", "http://example.com/")));
		assertTrue(page.call("openExternal", "url", "https://example.com/a").getBool("success"));
		Intent started = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://example.com/a", started.getDataString());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void setSecureSetsAndClearsFlagSecure() {
		page.call("setSecure", "on", true);
		assertTrue((page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
		page.call("setSecure");
		assertEquals(0, page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
	}
}
