/*
 * Checks that MaxAttemptsIntentExtra copies a call's maxAttempts option into an intent extra only
 * when the call gives one.
 */
package ee.talteza.biometric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaxAttemptsIntentExtraTest {

	private static Intent intentFor(JSObject options) {
		Intent intent = new Intent();
		// A PluginCall built directly with a null message handler and carrying the given options.
		MaxAttemptsIntentExtra.putFromPluginCall(new PluginCall(null, "Biometric", "1", "authenticate", options), intent);
		return intent;
	}

	@Test
	public void copiesMaxAttemptsOnlyWhenGiven() {
		assertEquals(3, intentFor(new JSObject().put("maxAttempts", 3)).getIntExtra("maxAttempts", 0));
		// Without the option, no extra is put at all, rather than a default.
		assertFalse(intentFor(new JSObject()).hasExtra("maxAttempts"));
	}
}
