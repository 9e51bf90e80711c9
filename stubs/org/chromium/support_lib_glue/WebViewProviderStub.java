/*
 * Stand-in for the device's WebView provider, one for each WebView: keeps the document-start
 * scripts and the web message listeners that androidx.webkit adds to it, and plays the page's
 * side, whose frames post messages to a named listener and collect what the app posts back
 * through their reply proxy.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

public final class WebViewProviderStub implements InvocationHandler {

	private static final Map<WebView, WebViewProviderStub> PROVIDERS = new WeakHashMap<>();

	/** The scripts injected at the start of every document, in the order they were added. */
	public final List<String> documentStartScripts = new ArrayList<>();
	private final Map<String, InvocationHandler> listeners = new HashMap<>();
	private final WebView view;

	private WebViewProviderStub(WebView view) {
		this.view = view;
	}

	public static synchronized WebViewProviderStub of(WebView view) {
		return PROVIDERS.computeIfAbsent(view, WebViewProviderStub::new);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
			case "addWebMessageListener":
				// args[1], the allowed origin rules, is ignored; the real provider injects the
				// listener only into matching origins.
				listeners.put((String) args[0], (InvocationHandler) args[2]);
				return null;
			case "addDocumentStartJavaScript":
				String script = (String) args[0];
				documentStartScripts.add(script);
				// The script reference: its remove() takes the script out again.
				return (InvocationHandler) (p, m, a) -> {
					documentStartScripts.remove(script);
					return null;
				};
			// Other calls throw here; the real provider implements them.
			default:
				throw new UnsupportedOperationException(method.getName());
		}
	}

	/** A frame of the page loaded in this WebView, from the given origin. */
	public Frame frame(String origin, boolean isMainFrame) {
		return new Frame(Uri.parse(origin), isMainFrame);
	}

	public final class Frame implements InvocationHandler {
		/** What the app posted back to this frame, in order. */
		public final List<String> replies = new ArrayList<>();
		private final Uri origin;
		private final boolean isMainFrame;
		private Object peer;

		private Frame(Uri origin, boolean isMainFrame) {
			this.origin = origin;
			this.isMainFrame = isMainFrame;
		}

		/** Posts data to the listener injected under that name, as the page's script does. */
		public void post(String listenerName, String data) {
			InvocationHandler message = (p, m, a) -> m.getName().equals("getData") ? data
					: m.getName().equals("getPorts") ? new InvocationHandler[0] : new String[0];
			try {
				Method onPostMessage = WebMessageListenerBoundaryInterface.class.getMethod("onPostMessage",
						WebView.class, InvocationHandler.class, Uri.class, boolean.class, InvocationHandler.class);
				listeners.get(listenerName).invoke(null, onPostMessage,
						new Object[] {view, message, origin, isMainFrame, this});
			} catch (Throwable e) {
				throw new IllegalStateException(e);
			}
		}

		/** The frame's reply proxy, as the app's side sees it. */
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
			switch (method.getName()) {
				case "postMessage":
					replies.add((String) args[0]);
					return null;
				case "getOrCreatePeer":
					if (peer == null) peer = ((Callable<?>) args[0]).call();
					return peer;
				default:
					throw new UnsupportedOperationException(method.getName());
			}
		}
	}
}
