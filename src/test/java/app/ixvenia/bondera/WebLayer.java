package app.ixvenia.bondera;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the part of Capacitor's JavaScript for MainActivity under Robolectric: posts calls to
 * the bridge's androidBridge handler and reads what comes back through
 * window.Capacitor.fromNative.
 */
class WebLayer {
	private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

	final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	final MainActivity activity = controller.get();
	/** Every answer and event that the bridge sent back, in order. */
	final List<JSObject> received = new ArrayList<>();
	private final WebView bridgeView = activity.getBridge().getWebView();
	private final MessageHandler handler =
			(MessageHandler) shadowOf(bridgeView).getJavascriptInterface("androidBridge");
	private String lastScript;
	private int nextId;

	WebLayer() {
		// Drains the tasks left on the main looper by setup, so the first call starts from an idle
		// bridge.
		idle();
	}

	/** Posts a call to the XBrowser plugin, options given as name and value pairs; answers its callbackId. */
	String post(String method, Object... options) {
		JSObject message = new JSObject();
		JSObject values = new JSObject();
		// Options come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// and a name that is not a String throws ClassCastException.
		for (int i = 0; i < options.length; i += 2) values.put((String) options[i], options[i + 1]);
		String id = String.valueOf(++nextId);
		message.put("type", "message").put("callbackId", id).put("pluginId", "XBrowser")
				.put("methodName", method).put("options", values);
		handler.postMessage(message.toString());
		return id;
	}

	/** Posts a call, lets it run and answers what the bridge sent back for it. */
	JSObject call(String method, Object... options) {
		String id = post(method, options);
		settle();
		// Throws NoSuchElementException when nothing came back on this callbackId.
		return received.stream().filter(r -> id.equals(r.getString("callbackId"))).findFirst().orElseThrow();
	}

	/** Registers for an event the way the web layer does; answers the callbackId its events arrive on. */
	String listen(String event) {
		String id = post("addListener", "eventName", event);
		settle();
		return id;
	}

	/** The data of every event that arrived on a listener's callbackId. */
	List<JSObject> events(String callbackId) {
		List<JSObject> events = new ArrayList<>();
		for (JSObject r : received) {
			if (callbackId.equals(r.getString("callbackId"))) events.add(r.getJSObject("data"));
		}
		return events;
	}

	/** Waits for the plugins' thread to finish what was posted, then runs the main looper. */
	void settle() {
		CountDownLatch done = new CountDownLatch(1);
		// Queued on the bridge's thread behind the posted calls, so the countdown comes after
		// them.
		activity.getBridge().execute(done::countDown);
		try {
			// The result of await is ignored: after five seconds settle goes on without an error.
			done.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		idle();
	}

	/** Runs the main looper one task at a time, so that no script sent to the bridge's WebView is missed. */
	void idle() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		while (!main.isIdle()) {
			main.runOneTask();
			// The shadow keeps only the latest script, hence one task at a time. A new String
			// counts as new even with equal text.
			String script = shadowOf(bridgeView).getLastEvaluatedJavascript();
			if (script != lastScript && script.startsWith(FROM_NATIVE)) {
				try {
					// Strips the prefix and the final parenthesis, e.g.
					// window.Capacitor.fromNative({...}) gives {...}.
					received.add(new JSObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
				} catch (JSONException e) {
					throw new AssertionError(e);
				}
			}
			lastScript = script;
		}
	}
}
