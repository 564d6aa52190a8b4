/*
 * Drives MainActivity under Robolectric through its fields (toggle, status card, permission
 * button, last-decision text and sizes) and checks what each one shows. acceptTerms runs before
 * every test so that start() keeps MainActivity open. It also hands the tests a RoleManager
 * shadow, whose available and held roles decide the status card. Grants and role changes made on
 * the shadows do not refresh the screen by themselves, so the tests call updateStatusView or
 * deliver the activity's callbacks afterwards.
 */
package com.lorrario;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telecom.Call;
import android.util.DisplayMetrics;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowRoleManager;

/** Jobs 2 to 6: the main screen's toggle, status card, requests, last screening and sizes. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("nes_prefs", Context.MODE_PRIVATE);
    /**
     * Adding ROLE_CALL_SCREENING to this shadow as available or held changes which status card
     * appears.
     */
    private ShadowRoleManager roles;

    @Before
    public void acceptTerms() {
        prefs.edit().putBoolean("terms_accepted_v15", true).apply();
        roles = shadowOf(app.getSystemService(RoleManager.class));
    }

    /**
     * Builds a new MainActivity and runs it through create, start and resume on each call, so it
     * reads the preferences as they are at that moment.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void toggleFlipsProtectionAndItsLook() {
        MainActivity activity = start();
        assertToggle(activity, false);
        activity.toggleButton.performClick();
        assertToggle(activity, true);
        activity.toggleButton.performClick();
        assertToggle(activity, false);
    }

    /**
     * Checks the stored "enabled" flag together with what follows it: the toggle text, the toggle
     * drawable and the root background. The drawables are identified by the resource they were
     * loaded from.
     */
    private void assertToggle(MainActivity activity, boolean on) {
        assertEquals(on, prefs.getBoolean("enabled", false));
        assertEquals(app.getString(on ? R.string.main_toggle_on : R.string.main_toggle_off),
                activity.toggleButton.getText().toString());
        assertEquals(on ? R.drawable.ic_toggle_capybara_happy : R.drawable.ic_toggle_capybara_sad,
                shadowOf(activity.toggleButton.getBackground()).getCreatedFromResId());
        assertEquals(on ? R.drawable.bg_app_on : R.drawable.bg_app_off,
                shadowOf(activity.rootLayout.getBackground()).getCreatedFromResId());
    }

    @Test
    public void statusCardShowsItsFourStatesInOrder() {
        MainActivity activity = start();
        // Without the call-screening role on the device, the card warns that protection is
        // unavailable even with the toggle off.
        assertCard(activity, R.string.main_status_warning_unavailable_title, R.drawable.card_status_warning);

        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING);
        activity.updateStatusView();
        assertCard(activity, R.string.main_status_off_title, R.drawable.card_status_off);

        // Turning protection on with READ_CONTACTS not granted shows the permissions card. Its
        // button first asks for contacts and, once that is granted, for the role.
        activity.toggleButton.performClick();
        assertCard(activity, R.string.main_status_permissions_title, R.drawable.card_status_warning);
        assertEquals(View.VISIBLE, activity.permissionButton.getVisibility());
        assertEquals(app.getString(R.string.main_permission_contacts), activity.permissionButton.getText().toString());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.updateStatusView();
        assertEquals(app.getString(R.string.main_permission_role), activity.permissionButton.getText().toString());

        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        activity.updateStatusView();
        // With the toggle on, contacts granted and the role held, the card reads protected.
        assertCard(activity, R.string.main_status_protected_title, R.drawable.card_status);
    }

    private void assertCard(MainActivity activity, int title, int card) {
        assertEquals(app.getString(title), activity.statusText.getText().toString());
        assertEquals(card, shadowOf(activity.statusCard.getBackground()).getCreatedFromResId());
        // The permission button must be hidden on every card except the permissions one.
        if (title != R.string.main_status_permissions_title) {
            assertEquals(View.GONE, activity.permissionButton.getVisibility());
        }
    }

    @Test
    public void turningProtectionOnAsksForContactsThenForTheRole() {
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING);
        MainActivity activity = start();
        // Turning protection on requests READ_CONTACTS right away.
        activity.toggleButton.performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The test grants the permission on the shadow and then calls the result callback itself,
        // as the permission dialog would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.main_permission_role), activity.permissionButton.getText().toString());

        activity.permissionButton.performClick();
        Intent roleRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, roleRequest.getAction());
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        // The role is marked held before the result arrives, so the refresh that follows finds it
        // and shows the protected title.
        shadowOf(activity).receiveResult(roleRequest, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.main_status_protected_title), activity.statusText.getText().toString());
    }

    @Test
    public void lastScreeningIsShownOnceACallWasScreened() {
        // With nothing screened yet, the last-decision line shows the empty text.
        assertEquals(app.getString(R.string.main_last_call_empty), start().lastDecisionText.getText().toString());

        Robolectric.buildService(CallBlockerService.class).create().get().onScreenCall(CallDetailsBuilder.newBuilder()
                .setHandle(Uri.fromParts("tel", "11987654321", null))
                .setCallDirection(Call.Details.DIRECTION_INCOMING)
                .build());
        // The expected time is formatted from the stored last_time in the default locale, with the
        // HH:mm pattern the line ends with.
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(prefs.getLong("last_time", 0L)));
        // A fresh activity is started so it shows what the service just wrote. Protection is off,
        // so the call is permitted with reason "proteção desligada".
        assertEquals("Última triagem: PERMITIDA • 11987654321 • proteção desligada • " + time,
                start().lastDecisionText.getText().toString());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void layoutFitsACompactScreen() {
        MainActivity activity = start();
        // Runs pending main-looper work so the layout sizes are settled before they are read.
        ShadowLooper.idleMainLooper();
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        // Sizes are compared in pixels. The width of 147dp is multiplied by density and rounded,
        // the text size is divided by scaledDensity to give 17sp, and the donate button is 209dp.
        assertEquals(Math.round(147 * metrics.density), activity.toggleButton.getLayoutParams().width);
        assertEquals(17f, activity.toggleButton.getTextSize() / metrics.scaledDensity, 0.01f);
        assertEquals(Math.round(209 * metrics.density), activity.donateButton.getLayoutParams().width);
    }
}
