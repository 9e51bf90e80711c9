/*
 * Drives the XBrowser plugin inside MainActivity under Robolectric. Each test calls plugin methods
 * through WebLayer the way the page would, then inspects the overlay views, started intents,
 * window flags and the events sent back. Page-side messages come from WebViewProviderStub frames
 * posting to the "xwBridge" listener, and what the app sends back collects in each frame's replies
 * list. WebView callbacks, clicks and back presses are invoked directly rather than through a
 * bridge call, so tests that produce events that way run page.idle() before reading them.
 */
package app.ixvenia.bondera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedDispatcher;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;

import org.chromium.support_lib_glue.WebViewProviderStub;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XBrowserPluginTest {

	private static final String APP = "https://app.example.com";
	private static final String SCRIPT = "window.xw = {};";

	/**
	 * JUnit builds a new instance for each test, so every test starts with its own MainActivity
	 * and bridge.
	 */
	private final WebLayer page = new WebLayer();

	/** Opens the overlay on a URL with the bridge script; answers the overlay's WebView. */
	private WebView open(String url) {
		assertTrue(page.call("open", "url", url, "script", SCRIPT).getBool("success"));
		// The overlay's children are the host bar, the progress bar and then the WebView, so index
		// 2 is the page's WebView.
		return (WebView) overlay().getChildAt(2);
	}

	private ViewGroup content() {
		return page.activity.findViewById(android.R.id.content);
	}

	private ViewGroup overlay() {
		// The overlay is added after the bridge's own view, so it is the last child of the content
		// view.
		return (ViewGroup) content().getChildAt(content().getChildCount() - 1);
	}

	/** The host bar's children: ✕, ‹, the host and ↻. */
	private View bar(int index) {
		return ((ViewGroup) overlay().getChildAt(0)).getChildAt(index);
	}

	private WebViewProviderStub.Frame frame(WebView web, String origin) {
		// Frames made here are main frames; the subframe case builds its own frame with false.
		return WebViewProviderStub.of(web).frame(origin, true);
	}

	private static WebResourceRequest request(String url) {
		// Every method call on the proxy returns Uri.parse(url), so getUrl gives the link under
		// test.
		return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
				new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
	}

	/**
	 * Asserts that the call failed and returns the message its error carried.
	 */
	private static String error(JSObject answer) {
		assertFalse(answer.getBool("success"));
		return answer.getJSObject("error").getString("message");
	}

	@Test
	public void startsAndRejectsAMissingOrNonWebUrlThroughTheBridge() {
		// With no options at all, open fails, and the answer still names the plugin; a non-web
		// scheme such as ftp fails the same way.
		JSObject answer = page.call("open");
		assertEquals("XBrowser", answer.getString("pluginId"));
		assertEquals("Invalid URL", error(answer));
		assertEquals("Invalid URL", error(page.call("open", "url", "ftp://example.com/")));
	}

	@Test
	public void openExternalStartsOnlyHttpsLinksInANewTask() {
		assertEquals("Only https links can be opened", error(page.call("openExternal", "url", "http://example.com/")));
		assertTrue(page.call("openExternal", "url", "https://example.com/a").getBool("success"));
		// The https link leaves the app as a view intent that is flagged to run in a new task.
		Intent started = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://example.com/a", started.getDataString());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void setSecureSetsAndClearsFlagSecure() {
		page.call("setSecure", "on", true);
		assertTrue((page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
		// Calling setSecure without "on" clears the flag, just as false would.
		page.call("setSecure");
		assertEquals(0, page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
	}

	@Test
	public void openPutsTheOverlayOverTheBridgeAndReusesItLater() {
		String opened = page.listen("opened");
		WebView web = open(APP + "/");
		// The bridge's own view plus the overlay.
		assertEquals(2, content().getChildCount());
		assertEquals(APP + "/", shadowOf(web).getLastLoadedUrl());
		assertEquals(List.of(SCRIPT), WebViewProviderStub.of(web).documentStartScripts);
		page.call("hide");
		// After hide, a second open reuses the same WebView, shows the overlay again and loads the
		// new URL in it; as the count below checks, opened fires only for the first open.
		assertSame(web, open("https://other.example.com/"));
		assertEquals(View.VISIBLE, overlay().getVisibility());
		assertEquals("https://other.example.com/", shadowOf(web).getLastLoadedUrl());
		assertEquals(1, page.events(opened).size());
	}

	@Test
	public void hostBarShowsTheLockForHttpsAndTheAmberWarningForHttp() {
		WebView web = open(APP + "/");
		String changed = page.listen("urlChanged");
		TextView host = (TextView) bar(2);
		ProgressBar progress = (ProgressBar) overlay().getChildAt(1);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The client callbacks are called directly here: the https start URL sets the host text,
		// its colour and the progress, and the finish URL with plain http replaces the text and
		// colour and hides the bar.
		client.onPageStarted(web, APP + "/a", null);
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals("\uD83D\uDD12 app.example.com", host.getText().toString());
		assertEquals(Color.parseColor("#e8eeff"), host.getCurrentTextColor());
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(40, progress.getProgress());
		client.onPageFinished(web, "http://plain.example.com/b");
		assertEquals("⚠ plain.example.com", host.getText().toString());
		assertEquals(Color.parseColor("#ffb547"), host.getCurrentTextColor());
		assertEquals(View.GONE, progress.getVisibility());
		// The urlChanged events queued by those direct callbacks reach WebLayer only once the main
		// looper runs.
		page.idle();
		assertEquals(APP + "/a", page.events(changed).get(0).getString("url"));
		assertEquals("http://plain.example.com/b", page.events(changed).get(1).getString("url"));
	}

	@Test
	public void navigationKeepsWebLinksLaunchesOtherSchemesAndBlocksUnsafeOnes() {
		WebView web = open(APP + "/");
		WebViewClient client = shadowOf(web).getWebViewClient();
		ShadowActivity activity = shadowOf(page.activity);
		for (String url : new String[] {APP + "/a", "http://app.example.com/a", "HTTPS://app.example.com/a"}) {
			// false lets the WebView load the link itself, so https, http and an upper-case scheme
			// all stay inside.
			assertFalse(url, client.shouldOverrideUrlLoading(web, request(url)));
		}
		for (String url : new String[] {"javascript:alert(1)", "file:///etc/hosts", "content://media/1",
				"intent://x#Intent;end", "data:text/html,x", "blob:" + APP + "/1"}) {
			// true means the link is consumed without loading, and none of these starts an
			// activity, as the null check after the loop shows.
			assertTrue(url, client.shouldOverrideUrlLoading(web, request(url)));
		}
		assertNull(activity.getNextStartedActivity());
		// Other schemes such as mailto are consumed and handed on as a browsable view intent.
		assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:a@example.com")));
		Intent started = activity.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("mailto:a@example.com", started.getDataString());
		assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
		// With no app to take it, the link is consumed all the same.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(web, request("market://details?id=x")));
	}

	@Test
	public void onlyMainFrameMessagesOfTheCurrentWebViewFireMessage() {
		String messages = page.listen("message");
		WebView web = open(APP + "/");
		frame(web, APP).post("xwBridge", "hello");
		WebViewProviderStub.of(web).frame("https://ads.example.com", false).post("xwBridge", "from a subframe");
		// 512 * 1024 + 1 = 524289 characters, one past 512 KiB; like the subframe post, this
		// oversized message must not fire message.
		frame(web, APP).post("xwBridge", "x".repeat(512 * 1024 + 1));
		page.call("close");
		// The reopened overlay has a new WebView, so web and its frame now belong to the closed
		// one.
		open(APP + "/");
		frame(web, APP).post("xwBridge", "from the closed WebView");
		page.idle();
		List<JSObject> events = page.events(messages);
		// Only the first post counts, and its key is 1 because keys are numbered from 1 in the
		// order requests arrive.
		assertEquals(1, events.size());
		assertEquals(1, (int) events.get(0).getInteger("key"));
		assertEquals(APP, events.get(0).getString("origin"));
		assertEquals("hello", events.get(0).getString("data"));
	}

	@Test
	public void atTwoHundredPendingRequestsTheUnansweredAreCleared() {
		WebViewProviderStub.Frame frame = frame(open(APP + "/"), APP);
		// i runs from 0 to 200, giving 201 requests with keys 1 to 201; when the last one arrives,
		// 200 are pending and the earlier ones are dropped, so only the reply to key 201 reaches
		// the frame.
		for (int i = 0; i <= 200; i++) frame.post("xwBridge", "request " + i);
		page.call("reply", "key", 1, "data", "to the first");
		page.call("reply", "key", 201, "data", "to the last");
		assertEquals(List.of("to the last"), frame.replies);
	}

	@Test
	public void replyReachesThatRequestsPageOnce() {
		WebView web = open(APP + "/");
		WebViewProviderStub.Frame first = frame(web, APP);
		WebViewProviderStub.Frame second = frame(web, APP);
		first.post("xwBridge", "a");
		second.post("xwBridge", "b");
		// Both key and data are required, and either one alone fails.
		assertEquals("Missing key or data", error(page.call("reply", "key", 1)));
		assertEquals("Missing key or data", error(page.call("reply", "data", "answer")));
		page.call("reply", "key", 1, "data", "answer");
		// A second reply to key 1 still reports success but is not delivered again, and the second
		// frame's request, key 2, gets nothing.
		assertTrue(page.call("reply", "key", 1, "data", "again").getBool("success"));
		assertEquals(List.of("answer"), first.replies);
		assertEquals(List.of(), second.replies);
	}

	@Test
	public void pushReachesTheLatestPageOnlyWhenItsOriginMatches() {
		WebView web = open(APP + "/");
		WebViewProviderStub.Frame earlier = frame(web, APP);
		WebViewProviderStub.Frame latest = frame(web, "https://other.example.com");
		// The later post makes the other origin's frame the latest page, so a push for APP reaches
		// no one even though the earlier frame has that origin.
		earlier.post("xwBridge", "a");
		latest.post("xwBridge", "b");
		page.call("push", "origin", APP, "data", "to the earlier");
		page.call("push", "origin", "https://other.example.com", "data", "to the latest");
		assertEquals(List.of(), earlier.replies);
		assertEquals(List.of("to the latest"), latest.replies);
	}

	@Test
	public void hideAndShowToggleTheOverlayAndTheBackCallback() {
		open(APP + "/");
		OnBackPressedDispatcher back = page.activity.getOnBackPressedDispatcher();
		page.call("hide");
		assertEquals(View.GONE, overlay().getVisibility());
		// While the overlay is hidden, its back callback is disabled.
		assertFalse(back.hasEnabledCallbacks());
		page.call("show");
		assertEquals(View.VISIBLE, overlay().getVisibility());
		assertTrue(back.hasEnabledCallbacks());
	}

	@Test
	public void closeAndTheCloseButtonRemoveTheOverlayAndFireClosedOnce() {
		String closed = page.listen("closed");
		WebView web = open(APP + "/");
		WebViewProviderStub.Frame frame = frame(web, APP);
		// This request is left unanswered; closing drops it, so a reply with its key after
		// reopening reaches no one.
		frame.post("xwBridge", "unanswered");
		page.call("close");
		// The second close finds no overlay and fires no second closed event.
		page.call("close");
		assertEquals(1, content().getChildCount());
		assertTrue(shadowOf(web).wasDestroyCalled());
		assertEquals(1, page.events(closed).size());
		open(APP + "/");
		page.call("reply", "key", 1, "data", "late");
		assertEquals(List.of(), frame.replies);
		bar(0).performClick();
		// The ✕ click runs outside a bridge call, so the looper must run before its closed event
		// arrives.
		page.idle();
		assertEquals(1, content().getChildCount());
		assertEquals(2, page.events(closed).size());
	}

	@Test
	public void backGoesThroughHistoryThenCloses() {
		WebView web = open(APP + "/");
		OnBackPressedDispatcher back = page.activity.getOnBackPressedDispatcher();
		shadowOf(web).setCanGoBack(true);
		// With history, both back and the ‹ button go back, which gives two goBack calls, and ↻
		// reloads once.
		back.onBackPressed();
		bar(1).performClick();
		bar(3).performClick();
		assertEquals(2, shadowOf(web).getGoBackInvocations());
		assertEquals(1, shadowOf(web).getReloadInvocations());
		shadowOf(web).setCanGoBack(false);
		// With no history left, back closes the overlay.
		back.onBackPressed();
		assertEquals(1, content().getChildCount());
	}

	@Test
	public void destroyingTheActivityDestroysTheOverlaysWebView() {
		WebView web = open(APP + "/");
		// Runs the activity to the end of its lifecycle in order, rather than calling onDestroy
		// alone.
		page.controller.pause().stop().destroy();
		assertTrue(shadowOf(web).wasDestroyCalled());
	}

	@Test
	public void insetsBecomeTheOverlaysPaddingWithBarsCutoutAndImeTogether() {
		open(APP + "/");
		View overlay = overlay();
		ViewCompat.dispatchApplyWindowInsets(overlay, new WindowInsetsCompat.Builder()
				.setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 60, 0, 40))
				.setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0))
				.setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 700))
				.build());
		// Each side takes the largest of the three insets: left 30 from the cutout, top 60 from
		// the bars, and bottom 700 from the IME rather than the bars' 40.
		assertEquals(List.of(30, 60, 0, 700), List.of(overlay.getPaddingLeft(), overlay.getPaddingTop(),
				overlay.getPaddingRight(), overlay.getPaddingBottom()));
	}
}
