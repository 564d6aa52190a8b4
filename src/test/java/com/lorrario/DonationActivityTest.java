/*
 * Follows the donate button from MainActivity into DonationActivity and checks that screen: the
 * Pix key text, copying the key from two places, and the back button. Terms are accepted first so
 * that MainActivity stays open rather than forwarding to TermsActivity.
 */
package com.lorrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 7: the donation screen shows the Pix key and copies it. */
@RunWith(RobolectricTestRunner.class)
public class DonationActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void donateOpensThePixScreenWhichCopiesTheKey() {
        app.getSharedPreferences("nes_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("terms_accepted_v15", true).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.donateButton.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DonationActivity.class.getName(), next.getComponent().getClassName());

        DonationActivity donation = Robolectric.buildActivity(DonationActivity.class, next).setup().get();
        String key = app.getString(R.string.donation_pix_key);
        assertEquals(key, ((TextView) donation.findViewById(R.id.txtPixKey)).getText().toString());

        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // Both the copy button and the card itself must copy the key.
        for (int id : new int[]{R.id.btnCopyPix, R.id.pixCard}) {
            // The clipboard and toast are reset before each click, so the checks below pass only
            // if this click copied the key and showed the toast.
            clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
            ShadowToast.reset();
            donation.findViewById(id).performClick();
            assertEquals(key, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals(app.getString(R.string.donation_copy_toast), ShadowToast.getTextOfLatestToast());
        }

        donation.findViewById(R.id.btnBackMain).performClick();
        assertTrue(donation.isFinishing());
    }
}
