/*
 * Builds a full-screen native overlay with a toolbar, a progress line and a WebView on the first
 * open, attaches it to the activity's content view, and reuses it on later opens until
 * closeBrowser tears it down. Pages reach the app through a web message listener. onPageMessage
 * stores each accepted reply proxy under a new integer key and fires a "message" event. JS then
 * answers one request by key through reply, or sends data through push to the newest proxy while
 * its origin still matches. All reads and writes of the view fields, pending, current and
 * currentOrigin happen in runOnUiThread blocks or in WebView, listener and lifecycle callbacks.
 */
package app.ixvenia.bondera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Capacitor plugin that shows a native in-app browser overlay for dApps.
 *
 * The page gets a bridge script injected at document start and talks to the
 * app through a top-level web message listener ('xwBridge'). Each request is
 * forwarded to JS with its source origin; replies go back through the same
 * JavaScriptReplyProxy.
 */
@CapacitorPlugin(name = "XBrowser")
public class XBrowserPlugin extends Plugin {

	// Cap pending reply-proxy map / message size against a page flooding messages.
	private static final int MAX_PENDING = 200;
	/**
	 * Compared against String.length(), so the cap is 524288 UTF-16 chars, not bytes.
	 */
	private static final int MAX_MESSAGE = 512 * 1024;
	// Hosted dApps are not known at build time, so every origin is allowed.
	private static final Set<String> ALL_ORIGINS = Collections.singleton("*");

	/**
	 * A non-null web means the overlay is built; open uses it to choose between building and
	 * re-showing, and closeBrowser sets it back to null.
	 */
	private WebView web;
	private LinearLayout container;
	private TextView hostView;
	private ProgressBar progress;
	private OnBackPressedCallback backCallback;
	/**
	 * Entries leave only through reply's remove or a full clear (flood cap, close, destroy); a key
	 * whose proxy was cleared makes reply resolve without posting anything.
	 */
	private final Map<Integer, JavaScriptReplyProxy> pending = new HashMap<>();
	/**
	 * Overwritten by every accepted message, so push always targets the most recent sender.
	 */
	private JavaScriptReplyProxy current;
	private String currentOrigin = "";
	private int nextKey = 0;

	/**
	 * The checks run on the caller's thread before any UI work, so an invalid URL or an old
	 * WebView is rejected without anything being added to the screen.
	 */
	@PluginMethod
	public void open(PluginCall call) {
		String url = call.getString("url");
		String bridge = call.getString("script", "");
		if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) {
			call.reject("Invalid URL");
			return;
		}
		// build needs both features, for the message listener and the injected script, so checking
		// here keeps build from failing halfway.
		if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
				|| !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
			call.reject("Please update \"Android System WebView\" from the Play Store to use dApps.");
			return;
		}
		getActivity().runOnUiThread(() -> {
			try {
				// Only the first open builds and emits "opened"; later opens reuse the WebView, so
				// a script passed then is ignored, and they re-enable back handling that hide
				// turned off.
				if (web == null) {
					build(bridge);
					notifyListeners("opened", new JSObject());
				} else {
					container.setVisibility(View.VISIBLE);
					if (backCallback != null) backCallback.setEnabled(true);
				}
				// Loading after build ensures the script and listener are registered before the
				// first navigation.
				web.loadUrl(url);
				call.resolve();
			} catch (Exception e) {
				call.reject(e.getMessage() == null ? "Could not open the browser" : e.getMessage());
			}
		});
	}

	private void build(String bridgeScript) {
		AppCompatActivity activity = getActivity();
		// Converts dp to px; e.g. at density 2.75 the 52 dp bar becomes (int) 143.0 = 143 px.
		float d = activity.getResources().getDisplayMetrics().density;

		// Full-screen chrome over everything.
		container = new LinearLayout(activity);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setBackgroundColor(Color.parseColor("#050a18"));
		// A clickable, focusable container consumes taps on the overlay so they do not reach the
		// app views behind it.
		container.setClickable(true);
		container.setFocusable(true);

		// Host bar — informational only, never a trust signal.
		LinearLayout bar = new LinearLayout(activity);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(Color.parseColor("#0b1430"));
		int pad = (int) (4 * d);
		bar.setPadding(pad, 0, pad, 0);

		TextView close = toolButton(activity, "✕", 18, d);
		close.setContentDescription("Close");
		close.setOnClickListener(v -> closeBrowser());

		TextView back = toolButton(activity, "‹", 30, d);
		back.setContentDescription("Back");
		back.setOnClickListener(v -> {
			if (web != null && web.canGoBack()) web.goBack();
		});

		hostView = new TextView(activity);
		hostView.setTextColor(Color.parseColor("#e8eeff"));
		hostView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		hostView.setTypeface(Typeface.DEFAULT_BOLD);
		hostView.setSingleLine(true);
		// Truncates at the start so the end of a long host name stays visible.
		hostView.setEllipsize(TextUtils.TruncateAt.START);
		hostView.setGravity(Gravity.CENTER);

		TextView reload = toolButton(activity, "↻", 20, d);
		reload.setContentDescription("Reload");
		reload.setOnClickListener(v -> {
			if (web != null) web.reload();
		});

		bar.addView(close);
		bar.addView(back);
		// Zero width with weight 1 gives the host label all width left between the back and reload
		// buttons.
		bar.addView(hostView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		bar.addView(reload);
		container.addView(bar, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (52 * d)));

		// Progress line under the top bar.
		progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		// A 0–100 range matches the values onProgressChanged delivers.
		progress.setMax(100);
		progress.setIndeterminate(false);
		container.addView(progress, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (3 * d)));

		// Sandboxed runtime: no popups, no file/content access, no mixed content,
		// Safe Browsing on where supported.
		web = new WebView(activity);
		WebSettings s = web.getSettings();
		s.setJavaScriptEnabled(true);
		s.setDomStorageEnabled(true);
		s.setAllowFileAccess(false);
		s.setAllowContentAccess(false);
		s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		s.setSupportMultipleWindows(false);
		s.setJavaScriptCanOpenWindowsAutomatically(false);
		// Appends a token to the stock user agent so pages can detect this browser.
		s.setUserAgentString(s.getUserAgentString() + " XWallet/1.0.0");
		if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ENABLE)) {
			WebSettingsCompat.setSafeBrowsingEnabled(s, true);
		}

		// Bridge script is injected at document start of every page.
		WebViewCompat.addDocumentStartJavaScript(web, bridgeScript, ALL_ORIGINS);
		// Page-to-app message channel.
		WebViewCompat.addWebMessageListener(web, "xwBridge", ALL_ORIGINS, this::onPageMessage);

		// Examples: "HTTPS" is lowercased to "https" and loads in the view; "mailto" is not
		// blocked and goes to an ACTION_VIEW intent; "intent" is blocked and nothing happens. A
		// null scheme becomes "" and is not blocked, so an intent is tried and any failure is
		// swallowed.
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
				Uri u = req.getUrl();
				String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
				// Web links stay in the view; other schemes, except blocked ones, go to their app.
				if (scheme.equals("https") || scheme.equals("http")) return false;
				if (!scheme.equals("javascript") && !scheme.equals("file") && !scheme.equals("content")
						&& !scheme.equals("intent") && !scheme.equals("data") && !scheme.equals("blob")) {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, u);
						// Only activities that declare BROWSABLE can receive it; clearing
						// component and selector leaves the target to be resolved from the URI
						// alone.
						i.addCategory(Intent.CATEGORY_BROWSABLE);
						i.setComponent(null);
						i.setSelector(null);
						activity.startActivity(i);
					} catch (Exception ignored) { }
				}
				// Every non-web scheme returns true, so the WebView never loads it itself, whether
				// or not an app was launched.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				setHost(url);
				if (progress != null) progress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				setHost(url);
				if (progress != null) progress.setVisibility(View.GONE);
			}

			@Override
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
				// Keeps the host label and the urlChanged event current when the history entry
				// changes.
				setHost(url);
			}
		});
		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (progress != null) progress.setProgress(newProgress);
			}
		});
		// Zero height with weight 1 gives the WebView all height left below the 52 dp bar and 3 dp
		// progress line.
		container.addView(web, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		// Pad for system bars, display cutout and keyboard so the chrome stays
		// tappable on edge-to-edge devices.
		ViewCompat.setOnApplyWindowInsetsListener(container, (v, insets) -> {
			Insets sb = insets.getInsets(
					WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
							| WindowInsetsCompat.Type.ime());
			v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
			return WindowInsetsCompat.CONSUMED;
		});

		((ViewGroup) activity.findViewById(android.R.id.content)).addView(container,
				new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
		// The container is added after the window's inset pass, so this triggers the listener for
		// the first padding.
		ViewCompat.requestApplyInsets(container);

		// Starts enabled and is tied to the activity's lifecycle; back goes back in page history
		// and closes the overlay only when there is none.
		backCallback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				if (web != null && web.canGoBack()) web.goBack();
				else closeBrowser();
			}
		};
		activity.getOnBackPressedDispatcher().addCallback(activity, backCallback);
	}

	/**
	 * Builds a glyph button with a 44 dp minimum touch target; the borderless ripple is set only
	 * when the theme resolves that attribute, otherwise there is no background.
	 */
	private TextView toolButton(Activity activity, String glyph, int sizeSp, float d) {
		TextView tv = new TextView(activity);
		tv.setText(glyph);
		tv.setTextColor(Color.parseColor("#e8eeff"));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
		tv.setGravity(Gravity.CENTER);
		int size = (int) (44 * d);
		tv.setMinWidth(size);
		tv.setMinHeight(size);
		TypedValue out = new TypedValue();
		if (activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, out, true)) {
			tv.setBackgroundResource(out.resourceId);
		}
		tv.setClickable(true);
		return tv;
	}

	/**
	 * Falls back to the raw url when there is no host (e.g. "about:blank"). The scheme test
	 * ignores case and picks the prefix and colour. Each call emits urlChanged, so one navigation
	 * can fire it from start, finish and history updates.
	 */
	private void setHost(String url) {
		if (hostView == null || url == null) return;
		Uri u = Uri.parse(url);
		String host = u.getHost() == null ? url : u.getHost();
		boolean https = "https".equalsIgnoreCase(u.getScheme());
		hostView.setText((https ? "\uD83D\uDD12 " : "⚠ ") + host);
		hostView.setTextColor(Color.parseColor(https ? "#e8eeff" : "#ffb547"));
		JSObject data = new JSObject();
		data.put("url", url);
		notifyListeners("urlChanged", data);
	}

	// Main-thread callback from the WebMessageListener. Reject frame messages
	// and oversized messages, store the proxy by generated key, then notify JS
	// with the source origin.
	private void onPageMessage(WebView view, WebMessageCompat message, Uri source,
							boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
		// Drops messages from iframes and from any WebView other than the current one.
		if (!isMainFrame || view != web) return;
		String data = message.getData();
		if (data == null || data.length() > MAX_MESSAGE) return;
		String origin = source.toString();
		// At 200 stored proxies, the next message discards all of them, so later replies to those
		// keys post nothing.
		if (pending.size() >= MAX_PENDING) pending.clear(); // flood cap, never unbounded
		// Pre-increment makes the first key 1.
		int key = ++nextKey;
		pending.put(key, replyProxy);
		current = replyProxy;
		currentOrigin = origin;
		JSObject ev = new JSObject();
		ev.put("key", key);
		ev.put("origin", origin);
		ev.put("data", data);
		notifyListeners("message", ev);
	}

	// Reply to exactly one recorded bridge request — never to every active page.
	@PluginMethod
	public void reply(PluginCall call) {
		// remove makes each key single-use; a second reply with the same key finds no proxy and
		// just resolves.
		Integer key = call.getInt("key");
		String data = call.getString("data");
		if (key == null || data == null) {
			call.reject("Missing key or data");
			return;
		}
		getActivity().runOnUiThread(() -> {
			JavaScriptReplyProxy proxy = pending.remove(key);
			if (proxy != null && web != null) {
				try {
					proxy.postMessage(data);
				} catch (Exception ignored) { }
			}
			call.resolve();
		});
	}

	// Push to the latest page proxy, only if the given origin is still the current one.
	@PluginMethod
	public void push(PluginCall call) {
		// The origin must equal the exact string sent as "origin" in the message event; after a
		// close currentOrigin is "", but current is null, so nothing is posted.
		String origin = call.getString("origin", "");
		String data = call.getString("data");
		getActivity().runOnUiThread(() -> {
			if (current != null && web != null && data != null && origin != null
					&& origin.equals(currentOrigin)) {
				try {
					current.postMessage(data);
				} catch (Exception ignored) { }
			}
			call.resolve();
		});
	}

	// Hide the overlay but keep the WebView state.
	@PluginMethod
	public void hide(PluginCall call) {
		// The WebView keeps its page; disabling the callback lets back presses reach the app while
		// hidden.
		getActivity().runOnUiThread(() -> {
			if (container != null) container.setVisibility(View.GONE);
			if (backCallback != null) backCallback.setEnabled(false);
			call.resolve();
		});
	}

	@PluginMethod
	public void show(PluginCall call) {
		// Mirrors hide; with no built overlay both only resolve.
		getActivity().runOnUiThread(() -> {
			if (container != null) container.setVisibility(View.VISIBLE);
			if (backCallback != null) backCallback.setEnabled(true);
			call.resolve();
		});
	}

	// Full close: remove the overlay and destroy the WebView.
	@PluginMethod
	public void close(PluginCall call) {
		// Runs on the UI thread because closeBrowser removes views and destroys the WebView.
		getActivity().runOnUiThread(() -> {
			closeBrowser();
			call.resolve();
		});
	}

	// Open a link outside the app. Scheme is enforced https here so this can't
	// become a generic launcher.
	@PluginMethod
	public void openExternal(PluginCall call) {
		// Case-sensitive prefix check as in open; runs on the caller's thread. NEW_TASK is added
		// because the start goes through a Context rather than an Activity.
		String url = call.getString("url", "");
		if (url == null || !url.startsWith("https://")) {
			call.reject("Only https links can be opened");
			return;
		}
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(i);
			call.resolve();
		} catch (Exception e) {
			call.reject("No browser app found");
		}
	}

	// Toggle FLAG_SECURE on the window (blocks screenshots + recents thumbnails).
	@PluginMethod
	public void setSecure(PluginCall call) {
		// A missing "on" defaults to false, which clears the flag.
		boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
		getActivity().runOnUiThread(() -> {
			if (on) {
				getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			} else {
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
			call.resolve();
		});
	}

	/**
	 * Detaches before destroying, removes the back callback, and nulls the fields so the next open
	 * rebuilds; a repeat call returns at the first check and emits no second "closed".
	 */
	private void closeBrowser() {
		if (container == null) return;
		ViewGroup parent = (ViewGroup) container.getParent();
		if (parent != null) parent.removeView(container);
		if (web != null) {
			web.stopLoading();
			web.destroy();
		}
		if (backCallback != null) backCallback.remove();
		container = null;
		web = null;
		hostView = null;
		progress = null;
		backCallback = null;
		pending.clear();
		current = null;
		currentOrigin = "";
		notifyListeners("closed", new JSObject());
	}

	/**
	 * Destroys the WebView without detaching it or emitting "closed"; nulling web makes a later
	 * open build afresh.
	 */
	@Override
	protected void handleOnDestroy() {
		// Release the WebView together with the activity.
		if (web != null) {
			try {
				web.destroy();
			} catch (Exception ignored) { }
		}
		web = null;
		container = null;
		pending.clear();
		super.handleOnDestroy();
	}
}
