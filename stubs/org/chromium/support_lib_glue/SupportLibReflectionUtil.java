/*
 * Stand-in for the device's WebView provider ("Android System WebView"), which can't be had under
 * Robolectric: the entry point that androidx.webkit loads by name from the WebView class loader
 * (see ShadowProviderWebView). Compiled into the test classpath only.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;

public final class SupportLibReflectionUtil {

	private SupportLibReflectionUtil() {}

	/** The provider's factory: the features this stand-in implements, and a provider for each WebView. */
	public static InvocationHandler createWebViewProviderFactory() {
		return (proxy, method, args) -> {
			switch (method.getName()) {
				case "getSupportedFeatures":
					// Real providers report many more features than these two.
					return new String[] {"WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1"};
				case "createWebView":
					return WebViewProviderStub.of((WebView) args[0]);
				default:
					throw new UnsupportedOperationException(method.getName());
			}
		};
	}
}
