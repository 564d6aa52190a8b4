/*
 * Runs the main screen, where the user turns call screening on or off, grants contacts access and
 * the call screening role, and sees a status card and the last screening decision. The "enabled"
 * flag it writes to the "nes_prefs" preferences is the one CallBlockerService reads on each call,
 * and the same preferences hold the terms flag checked at start. onCreate and onResume both
 * refresh the status view and post applyLayoutSizes, which scales views from the root's size in dp
 * once layout has run. Permission and role results come back through two launchers that only
 * redraw the view.
 */
package com.lorrario;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends ComponentActivity {

    /**
     * These view references are set in onCreate only after the terms check and stay null until
     * then. updateStatusView and applyLayoutSizes dereference most of them directly, so both must
     * run only after setContentView.
     */
    public Button toggleButton;
    public Button permissionButton;
    public Button donateButton;
    public TextView statusText;
    public TextView subStatusText;
    public TextView lastDecisionText;
    public ImageView statusImage;
    public ImageView bannerImage;
    public LinearLayout statusCard;
    public View rootLayout;
    /**
     * In-memory copy of the "enabled" preference: it is loaded in onCreate and written back on
     * every toggle. All screen styling reads this field, not the preference.
     */
    public boolean enabled = false;

    /**
     * Registered as a field initializer so registration happens before the activity is started, as
     * the result API requires. The callback ignores whether the permission was granted and just
     * redraws from the current permission state.
     */
    public final ActivityResultLauncher<String> contactsPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> updateStatusView()
    );

    /**
     * Launches the system role request. The result code is ignored because updateStatusView asks
     * RoleManager directly whether the role is now held.
     */
    public final ActivityResultLauncher<Intent> rolePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> updateStatusView()
    );

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("nes_prefs", MODE_PRIVATE);
        boolean acceptedTerms = prefs.getBoolean("terms_accepted_v15", false);

        // Until the terms are accepted the main screen is never built: the user is sent to
        // TermsActivity and this activity finishes before any view is looked up.
        if (!acceptedTerms) {
            startActivity(new Intent(this, TermsActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);

        toggleButton = findViewById(R.id.btnToggle);
        permissionButton = findViewById(R.id.btnPermission);
        donateButton = findViewById(R.id.btnDonateTop);
        statusText = findViewById(R.id.txtStatus);
        subStatusText = findViewById(R.id.txtSubStatus);
        lastDecisionText = findViewById(R.id.txtLastDecision);
        statusImage = findViewById(R.id.imgStatus);
        bannerImage = findViewById(R.id.imgMainBanner);
        statusCard = findViewById(R.id.cardStatus);
        rootLayout = findViewById(R.id.rootLayout);

        // Defaults to off, the same default CallBlockerService uses.
        enabled = prefs.getBoolean("enabled", false);

        // Turning protection on saves the flag with apply, which writes asynchronously, and then
        // asks for permissions. Turning it off revokes nothing; the service checks the flag on
        // each call.
        toggleButton.setOnClickListener(v -> {
            enabled = !enabled;
            prefs.edit().putBoolean("enabled", enabled).apply();
            updateStatusView();
            if (enabled) requestRequiredPermissions();
        });

        permissionButton.setOnClickListener(v -> requestRequiredPermissions());
        donateButton.setOnClickListener(v -> startActivity(new Intent(this, DonationActivity.class)));

        // Posted so it runs after the first layout pass, when rootLayout reports its real width
        // and height. Run at once, it would fall back to the full display size.
        rootLayout.post(() -> applyLayoutSizes(this));
        updateStatusView();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Permissions or the role may change in system settings while the screen is away, so each
        // resume re-sizes the views and rebuilds the status view from current state.
        rootLayout.post(() -> applyLayoutSizes(this));
        updateStatusView();
    }

    /**
     * Converts dp to pixels by rounding dp times density; for example, 16 dp at density 2.75 gives
     * 44 px.
     */
    public final int toPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    // Ajusta tamanhos, textos e margens conforme as dimensões da tela em dp
    public static void applyLayoutSizes(MainActivity activity) {
        // Falls back to the display size when the root has not been laid out yet and reports zero.
        int availableWidth = activity.rootLayout.getWidth() > 0
                ? activity.rootLayout.getWidth()
                : activity.getResources().getDisplayMetrics().widthPixels;
        int availableHeight = activity.rootLayout.getHeight() > 0
                ? activity.rootLayout.getHeight()
                : activity.getResources().getDisplayMetrics().heightPixels;

        float density = activity.getResources().getDisplayMetrics().density;
        int widthDp = Math.round(availableWidth / density);
        int heightDp = Math.round(availableHeight / density);

        // Example: a 1080 × 2200 px root at density 2.75 is 393 × 800 dp, so neither flag is set.
        // Base padding is then 18 dp, and horizontal padding is round(21.6) = 22 dp, inside the
        // 18–28 clamp. In every choice below ultraCompact is tested first, so it overrides
        // compact.
        boolean compact = widthDp < 370 || heightDp < 700;
        boolean ultraCompact = heightDp < 620;

        int basePadding = ultraCompact ? 10 : (compact ? 12 : 18);
        int horizontalPadding = Math.max(18, Math.min(28, Math.round(widthDp * 0.055f)));

        // Padding is applied only when the root is a LinearLayout; any other root keeps its layout
        // padding.
        if (activity.rootLayout instanceof LinearLayout) {
            activity.rootLayout.setPadding(
                    activity.toPx(horizontalPadding),
                    activity.toPx(basePadding),
                    activity.toPx(horizontalPadding),
                    activity.toPx(basePadding)
            );
        }

        // Botão de doação
        int donateWidth = Math.max(180, Math.min(260, Math.round(widthDp * 0.58f)));
        // With the 393 dp example, the donate button is round(227.9) = 228 dp wide, within
        // 180–260, and 42 dp high.
        int donateHeight = ultraCompact ? 38 : 42;
        float donateTextSize = ultraCompact ? 11.5f : 12.5f;

        ViewGroup.LayoutParams donateParams = activity.donateButton.getLayoutParams();
        donateParams.width = activity.toPx(donateWidth);
        donateParams.height = activity.toPx(donateHeight);
        activity.donateButton.setLayoutParams(donateParams);
        activity.donateButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, donateTextSize);

        // Banner
        int bannerWidth = Math.max(270, Math.min(390, Math.round(widthDp * 0.92f)));
        // The banner keeps a 3:1 ratio: at 393 dp it is round(361.6) = 362 dp wide and round(362 /
        // 3) = 121 dp high.
        int bannerHeight = Math.round(bannerWidth / 3f);
        ViewGroup.LayoutParams bannerParams = activity.bannerImage.getLayoutParams();
        bannerParams.width = activity.toPx(bannerWidth);
        bannerParams.height = activity.toPx(bannerHeight);
        activity.bannerImage.setLayoutParams(bannerParams);

        // Toggle - diâmetro em dp
        int controlDiameter = Math.max(140, Math.min(188, Math.round(Math.min(widthDp * 0.46f, heightDp * 0.23f))));
        // At 393 × 800 dp this is min(180.8, 184), rounded to 181 dp, which is inside the clamp
        // and picks the 20 sp text size.
        ViewGroup.LayoutParams toggleParams = activity.toggleButton.getLayoutParams();
        toggleParams.width = activity.toPx(controlDiameter);
        toggleParams.height = activity.toPx(controlDiameter);
        activity.toggleButton.setLayoutParams(toggleParams);
        activity.toggleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                controlDiameter < 156 ? 17 : (controlDiameter < 176 ? 18.5f : 20));

        // Texto principal - ajustado para telas menores
        activity.statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ultraCompact ? 15.5f : (compact ? 16.5f : 18));
        activity.subStatusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ultraCompact ? 12.5f : (compact ? 13.4f : 14.5f));
        activity.permissionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, ultraCompact ? 11.5f : 12.5f);
        activity.lastDecisionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ultraCompact ? 10.2f : 11.5f);

        // Ícone de status - tamanho ajustado
        int iconSize = ultraCompact ? 46 : (compact ? 50 : 56);
        ViewGroup.LayoutParams iconParams = activity.statusImage.getLayoutParams();
        iconParams.width = activity.toPx(iconSize);
        iconParams.height = activity.toPx(iconSize);
        activity.statusImage.setLayoutParams(iconParams);

        // Padding do cardStatus
        int cardPadding = ultraCompact ? 12 : (compact ? 14 : 16);
        activity.statusCard.setPadding(
                activity.toPx(cardPadding),
                activity.toPx(cardPadding),
                activity.toPx(cardPadding),
                activity.toPx(cardPadding)
        );

        // Margens verticais
        activity.applyVerticalMargins(activity.donateButton, 0, ultraCompact ? 8 : 10);
        activity.applyVerticalMargins(activity.bannerImage, ultraCompact ? 6 : 10, ultraCompact ? 6 : 10);
        activity.applyVerticalMargins(activity.toggleButton, ultraCompact ? 4 : 8, ultraCompact ? 4 : 8);
        activity.applyVerticalMargins(activity.statusCard, ultraCompact ? 4 : 6, 0);
        activity.applyVerticalMargins(activity.lastDecisionText, ultraCompact ? 6 : 10, 0);
    }

    /**
     * Sets only the top and bottom margins from dp values and resets the left and right margins to
     * zero. Views whose layout params carry no margins are left unchanged.
     */
    public final void applyVerticalMargins(View view, int topDp, int bottomDp) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams =
                    (ViewGroup.MarginLayoutParams) params;
            marginParams.setMargins(toPx(0), toPx(topDp), toPx(0), toPx(bottomDp));
            view.setLayoutParams(marginParams);
        }
    }

    /**
     * Asks for one thing per call. If contacts access is missing, it asks for that and returns;
     * only a later call, such as a tap on the permission button, asks for the call screening role.
     * The role is requested only when the device offers it and the app does not already hold it.
     */
    public final void requestRequiredPermissions() {
        boolean contactsGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;

        if (!contactsGranted) {
            contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS);
            return;
        }

        RoleManager roleManager = getSystemService(RoleManager.class);
        if (roleManager != null
                && roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)
                && !roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
            Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);
            rolePermissionLauncher.launch(intent);
        }
    }

    /**
     * Rebuilds every status element from the current permission and role state, the enabled field
     * and the last decision stored in the preferences.
     */
    public final void updateStatusView() {
        boolean contactsGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;

        RoleManager roleManager = getSystemService(RoleManager.class);
        boolean roleAvailable = roleManager != null
                && roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING);
        boolean roleHeld = roleAvailable
                && roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
        // Permissions count as satisfied when the role is not offered. That case is caught by the
        // first branch below, so this value only matters when the role exists.
        boolean permissionsOk = !roleAvailable || (contactsGranted && roleHeld);

        if (lastDecisionText != null) {
            long lastTime = getSharedPreferences("nes_prefs", MODE_PRIVATE).getLong("last_time", 0L);
            String lastNumber = getSharedPreferences("nes_prefs", MODE_PRIVATE).getString("last_number", "");
            String lastDecision = getSharedPreferences("nes_prefs", MODE_PRIVATE).getString("last_decision", "");
            String lastReason = getSharedPreferences("nes_prefs", MODE_PRIVATE).getString("last_reason", "");

            // The line appears only when a positive timestamp and a non-empty decision are stored.
            // The time shows as hours and minutes in the default locale, with no date.
            if (lastTime > 0L && lastDecision != null && !lastDecision.isEmpty()) {
                String formattedTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(lastTime));
                lastDecisionText.setText("Última triagem: " + lastDecision + " • " + lastNumber + " • " + lastReason + " • " + formattedTime);
            } else {
                lastDecisionText.setText(R.string.main_last_call_empty);
            }
        }

        rootLayout.setBackgroundResource(enabled ? R.drawable.bg_app_on : R.drawable.bg_app_off);
        toggleButton.setBackgroundResource(enabled ? R.drawable.ic_toggle_capybara_happy : R.drawable.ic_toggle_capybara_sad);
        // Clearing the tint stops the button theme from tinting the toggle drawable, so its own
        // colours show.
        toggleButton.setBackgroundTintList(null);
        toggleButton.setElevation(toPx(enabled ? 16 : 10));
        toggleButton.setText(enabled ? getString(R.string.main_toggle_on) : getString(R.string.main_toggle_off));

        // The branch order sets the priority: role not offered on the device, then protection off,
        // then missing permissions, and only then the protected state.
        if (!roleAvailable) {
            statusCard.setBackgroundResource(R.drawable.card_status_warning);
            statusText.setText(R.string.main_status_warning_unavailable_title);
            subStatusText.setText(R.string.main_status_warning_unavailable_body);
            statusImage.setImageResource(R.drawable.ic_status_warning);
            permissionButton.setVisibility(View.GONE);
        } else if (!enabled) {
            statusCard.setBackgroundResource(R.drawable.card_status_off);
            statusText.setText(R.string.main_status_off_title);
            subStatusText.setText(R.string.main_status_off_body);
            statusImage.setImageResource(R.drawable.ic_status_sad_purple);
            permissionButton.setVisibility(View.GONE);
        } else if (!permissionsOk) {
            statusCard.setBackgroundResource(R.drawable.card_status_warning);
            statusText.setText(R.string.main_status_permissions_title);
            subStatusText.setText(R.string.main_status_permissions_body);
            statusImage.setImageResource(R.drawable.ic_status_warning);
            permissionButton.setVisibility(View.VISIBLE);
            // The label names the next missing step, matching what requestRequiredPermissions will
            // ask for: the role once contacts are granted, contacts otherwise.
            permissionButton.setText(
                    contactsGranted
                            ? getString(R.string.main_permission_role)
                            : getString(R.string.main_permission_contacts)
            );
            // Re-posts sizing because the permission button has just become visible, and
            // applyLayoutSizes sets its text size.
            rootLayout.post(() -> applyLayoutSizes(this));
        } else {
            statusCard.setBackgroundResource(R.drawable.card_status);
            statusText.setText(R.string.main_status_protected_title);
            subStatusText.setText(R.string.main_status_protected_body);
            statusImage.setImageResource(R.drawable.ic_status_happy_purple);
            permissionButton.setVisibility(View.GONE);
        }
    }
}
