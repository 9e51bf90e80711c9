/*
 * Stand-in for the device's WebView provider: Robolectric's WebView factory has no WebView class
 * loader, so androidx.webkit would never find the provider. This shadow answers the test class
 * loader, which holds SupportLibReflectionUtil. Registered in robolectric.properties.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;
import android.webkit.WebViewFactoryProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;

@Implements(WebView.class)
public class ShadowProviderWebView extends ShadowWebView {

	@Implementation
	protected static WebViewFactoryProvider getFactory() {
		WebViewFactoryProvider factory = ShadowWebView.getFactory();
		return (WebViewFactoryProvider) Proxy.newProxyInstance(WebViewFactoryProvider.class.getClassLoader(),
				new Class<?>[] {WebViewFactoryProvider.class},
				(proxy, method, args) -> method.getName().equals("getWebViewClassLoader")
						? ShadowProviderWebView.class.getClassLoader() : method.invoke(factory, args));
	}
}
