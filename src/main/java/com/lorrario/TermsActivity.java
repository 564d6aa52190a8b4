/*
 * Shows the terms text from a raw resource and records acceptance under the "terms_accepted_v15"
 * key in the "nes_prefs" preferences, which MainActivity checks before building its screen.
 */
package com.lorrario;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class TermsActivity extends ComponentActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("nes_prefs", MODE_PRIVATE);
        boolean alreadyAccepted = prefs.getBoolean("terms_accepted_v15", false);

        // Users who have already accepted go straight to the main screen. MainActivity checks the
        // same key, so the two activities cannot bounce between each other.
        if (alreadyAccepted) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_terms);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);

        TextView txtTermsBody = findViewById(R.id.txtTermsBody);
        Button btnAcceptTerms = findViewById(R.id.btnAcceptTerms);
        Button btnDeclineTerms = findViewById(R.id.btnDeclineTerms);

        // Reads the raw resource as UTF-8, line by line, rejoins the lines with newlines and trims
        // the result. If reading fails, the error string is appended after any text already read.
        StringBuilder builder = new StringBuilder();
        try (InputStream inputStream = getResources().openRawResource(R.raw.terms);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
        } catch (IOException e) {
            builder.append(getString(R.string.terms_load_error));
        }

        txtTermsBody.setText(builder.toString().trim());

        btnAcceptTerms.setOnClickListener(v -> {
            // The flag is saved before the main screen starts. apply updates the in-memory
            // preferences at once, so MainActivity's check sees it before the disk write finishes.
            prefs.edit().putBoolean("terms_accepted_v15", true).apply();
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });

        // Declining stores nothing, so the terms screen comes back the next time MainActivity
        // starts.
        btnDeclineTerms.setOnClickListener(v -> finish());
    }
}
