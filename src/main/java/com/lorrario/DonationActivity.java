/*
 * Shows the donation key from a string resource and copies it to the clipboard when either its
 * card or the copy button is tapped. The back button just finishes the activity.
 */
package com.lorrario;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

public class DonationActivity extends ComponentActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donation);

        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);

        TextView txtPixKey = findViewById(R.id.txtPixKey);
        LinearLayout pixCard = findViewById(R.id.pixCard);
        Button btnCopyPix = findViewById(R.id.btnCopyPix);
        Button btnBackMain = findViewById(R.id.btnBackMain);

        txtPixKey.setText(R.string.donation_pix_key);

        pixCard.setOnClickListener(v -> copyPixKey());
        btnCopyPix.setOnClickListener(v -> copyPixKey());
        btnBackMain.setOnClickListener(v -> finish());
    }

    /**
     * Copies the same string resource shown on screen, under the clip label resource, and confirms
     * with a short toast. If the clipboard service is unavailable, nothing is copied and no toast
     * appears.
     */
    public final void copyPixKey() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText(
                    getString(R.string.donation_clip_label),
                    getString(R.string.donation_pix_key)
            );
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, R.string.donation_copy_toast, Toast.LENGTH_SHORT).show();
        }
    }
}
