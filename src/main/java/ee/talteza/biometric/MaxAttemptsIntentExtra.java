package ee.talteza.biometric;

import android.content.Intent;

import com.getcapacitor.PluginCall;

/**
 * Copies the optional {@code maxAttempts} field from plugin options into intent extras.
 */
final class MaxAttemptsIntentExtra {

    /**
     * The same key names both the plugin option and the intent extra.
     */
    static final String KEY = "maxAttempts";

    private MaxAttemptsIntentExtra() {}

    static void putFromPluginCall(PluginCall call, Intent intent) {
        putIfPresent(intent, call.getInt(KEY));
    }

    static void putIfPresent(Intent intent, Integer maxAttempts) {
        // Absent or null leaves the intent without the extra, so the receiver sees no key rather
        // than a zero or default count.
        if (maxAttempts != null) {
            intent.putExtra(KEY, maxAttempts);
        }
    }
}
