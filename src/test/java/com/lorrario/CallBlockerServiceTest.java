/*
 * Checks under Robolectric how CallBlockerService answers screened calls, and which decision it
 * leaves in the "nes_prefs" keys that CallDecisionLogger writes. setUp puts one number into
 * ContactsProvider and creates the service. screen wraps a number and a direction into call
 * details, feeds them to onScreenCall and returns the response the service sent back. The expected
 * decision depends on the "enabled" flag, which one test leaves unset and the other sets first;
 * assertLogged then reads the four stored keys.
 */
package com.lorrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.telecom.CallScreeningService.CallResponse;

import contacts.ContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CallDetailsBuilder;

/** Jobs 8 and 9: each call is screened against the contacts and its decision is logged. */
@RunWith(RobolectricTestRunner.class)
public class CallBlockerServiceTest {

    /**
     * This is the same preferences file the service writes to. It starts empty for each test,
     * which the check that an outgoing call logs nothing relies on.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("nes_prefs", Context.MODE_PRIVATE);
    private CallBlockerService service;

    @Before
    public void setUp() {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.PhoneLookup.NUMBER, "98765-4321");
        // Registers ContactsProvider under the contacts authority, so the insert below and the
        // service's contact lookups in this test both go to it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY)
                .insert(ContactsContract.Contacts.CONTENT_URI, contact);
        service = Robolectric.buildService(CallBlockerService.class).create().get();
    }

    /**
     * A null number builds a call without a handle, which is the hidden-number case.
     */
    private CallResponse screen(String number, int direction) {
        service.onScreenCall(CallDetailsBuilder.newBuilder()
                .setHandle(number == null ? null : Uri.fromParts("tel", number, null))
                .setCallDirection(direction)
                .build());
        // The Optional is unwrapped with get(), so a call the service never responded to fails the
        // test here.
        return shadowOf(service).getLastRespondToCallInput().get().getCallResponse();
    }

    @Test
    public void outgoingAndUnprotectedCallsGetThrough() {
        assertAllowed(screen("11 91234-5678", Call.Details.DIRECTION_OUTGOING));
        // Outgoing calls are let through without writing any decision.
        assertFalse(prefs.contains("last_decision"));

        assertAllowed(screen("11 91234-5678", Call.Details.DIRECTION_INCOMING));
        assertLogged("11 91234-5678", "PERMITIDA", "proteção desligada");
    }

    @Test
    public void protectionLetsOnlyContactsThrough() {
        prefs.edit().putBoolean("enabled", true).apply();

        assertBlocked(screen(null, Call.Details.DIRECTION_INCOMING));
        assertLogged(null, "BLOQUEADA", "número oculto/desconhecido");

        assertAllowed(screen("+55 (11) 98765-4321", Call.Details.DIRECTION_INCOMING));
        assertLogged("+55 (11) 98765-4321", "PERMITIDA", "número encontrado na agenda");

        assertBlocked(screen("+55 (11) 91234-5678", Call.Details.DIRECTION_INCOMING));
        assertLogged("+55 (11) 91234-5678", "BLOQUEADA", "fora da agenda");
    }

    private static void assertAllowed(CallResponse response) {
        assertFalse(response.getDisallowCall() || response.getRejectCall() || response.getSilenceCall()
                || response.getSkipCallLog() || response.getSkipNotification());
    }

    private static void assertBlocked(CallResponse response) {
        assertTrue(response.getDisallowCall() && response.getRejectCall() && response.getSilenceCall()
                && response.getSkipCallLog() && response.getSkipNotification());
    }

    private void assertLogged(String number, String decision, String reason) {
        assertEquals(number, prefs.getString("last_number", null));
        assertEquals(decision, prefs.getString("last_decision", null));
        assertEquals(reason, prefs.getString("last_reason", null));
        // The stored time must lie within a minute of now; a missing key reads as 0 and fails.
        assertTrue(System.currentTimeMillis() - prefs.getLong("last_time", 0L) < 60_000L);
    }
}
