package app;

import android.content.Intent;

/**
 * Checks intents for the Ralderel marker extra.
 */
public class IntentTokens {
    /**
     * Verifies if intent carries Ralderel extras.
     * @param intent to check
     * @return true if intent includes ralderel flagging
     */
    public static boolean hasRalderelToken(Intent intent) {
        // Returns false for a null intent or one without extras. Returns true only when
        // "ralderel-token" equals "ralderel"; a missing key gives false.
        if (intent != null && intent.getExtras() != null) {
            return "ralderel".equals(intent.getExtras().getString("ralderel-token"));
        }
        return false;
    }
}
