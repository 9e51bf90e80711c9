package app.ixvenia.bondera;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Activity hosting the Capacitor bridge; plugins it registers become callable from the web layer.
 */
public class MainActivity extends BridgeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// In-app browser plugin, registered before super.onCreate() sets up the bridge.
		registerPlugin(XBrowserPlugin.class);
		super.onCreate(savedInstanceState);
	}
}
