package logging;

import android.content.Context;

/**
 * Keeps the last screening decision in "nes_prefs", where MainActivity reads it back for the
 * "Última triagem" line.
 */
public class CallDecisionLogger {

    /**
     * Stores the decision with the current time. A null number removes the stored one, which the
     * main screen then shows as empty.
     */
    public static void logDecision(Context context, String number, String decision, String reason) {
        context.getSharedPreferences("nes_prefs", Context.MODE_PRIVATE).edit()
                .putLong("last_time", System.currentTimeMillis())
                .putString("last_number", number)
                .putString("last_decision", decision)
                .putString("last_reason", reason)
                .apply();
    }
}
