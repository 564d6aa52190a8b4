/*
 * Checks the terms gate across MainActivity and TermsActivity, starting with no acceptance stored.
 * Launching the app opens MainActivity, which finishes and forwards to TermsActivity. Declining
 * closes the terms and stores nothing, while accepting stores "terms_accepted_v15" and forwards to
 * MainActivity. Once the key is stored, TermsActivity forwards on creation without any click.
 */
package com.lorrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the terms gate the app until they are accepted. */
@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("nes_prefs", Context.MODE_PRIVATE);

    @Test
    public void termsGateTheAppUntilAccepted() throws IOException {
        // Started as Android starts it: through the manifest's launcher entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // The activity is only created, not started, so the forwarding must already happen during
        // creation.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).create().get();
        assertForwarded(main, TermsActivity.class);

        TermsActivity declined = Robolectric.buildActivity(TermsActivity.class).setup().get();
        try (InputStream terms = app.getResources().openRawResource(R.raw.terms)) {
            // The body must equal the raw terms file read as UTF-8, with surrounding whitespace
            // trimmed.
            String expected = new String(terms.readAllBytes(), StandardCharsets.UTF_8).trim();
            assertEquals(expected, ((TextView) declined.findViewById(R.id.txtTermsBody)).getText().toString());
        }
        declined.findViewById(R.id.btnDeclineTerms).performClick();
        assertTrue(declined.isFinishing());
        // Declining leaves the acceptance key absent, not set to false.
        assertFalse(prefs.contains("terms_accepted_v15"));

        TermsActivity accepted = Robolectric.buildActivity(TermsActivity.class).setup().get();
        accepted.findViewById(R.id.btnAcceptTerms).performClick();
        assertTrue(prefs.getBoolean("terms_accepted_v15", false));
        assertForwarded(accepted, MainActivity.class);

        // Only create() runs here, and the key stored above is still set, so TermsActivity
        // forwards at once.
        assertForwarded(Robolectric.buildActivity(TermsActivity.class).create().get(), MainActivity.class);
    }

    /**
     * A forward means the source is finishing and the next activity it started is of the target
     * class.
     */
    private static void assertForwarded(Activity from, Class<?> to) {
        assertTrue(from.isFinishing());
        assertEquals(to.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }
}
