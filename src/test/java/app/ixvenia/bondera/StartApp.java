package app.ixvenia.bondera;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start example, not part of the test run: starts MainActivity under Robolectric,
 * posts XBrowser.open with the URL given as -Durl=... to the bridge as Capacitor's JavaScript
 * does, and prints what the bridge sends back to the web layer.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void openTheGivenUrl() {
		WebLayer page = new WebLayer();
		// Listening first lets the opened event be collected and printed along with the answer to
		// open.
		page.listen("opened");
		page.call("open", "url", System.getProperty("url", "https://example.org/"));
		for (JSObject answer : page.received) System.out.println("window.Capacitor.fromNative(" + answer + ")");
	}
}
