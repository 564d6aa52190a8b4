/*
 * Screens each call the system hands to it. Outgoing calls pass untouched. For incoming calls, the
 * "enabled" flag in the "nes_prefs" preferences decides whether screening runs at all. With
 * screening on, a call with no number is blocked. Otherwise the number is expanded into a set of
 * spelling variants, and each variant is looked up in the device contacts: the call is allowed on
 * the first match and silently blocked if none match. Every incoming decision goes to
 * CallDecisionLogger with a verdict and a reason before respondToCall is made.
 */
package com.lorrario;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.HashSet;

import logging.CallDecisionLogger;

public class CallBlockerService extends CallScreeningService {

    /**
     * Adds a trimmed number to the set and drops null and blank strings. The set collapses
     * duplicate variants, so each distinct spelling is looked up once.
     */
    public static void addNumber(HashSet<String> values, String number) {
        if (number == null) return;
        String clean = number.trim();
        if (!clean.isEmpty()) values.add(clean);
    }

    @Override
    public final void onScreenCall(Call.Details callDetails) {
        // Only incoming calls are screened. Any other direction gets a default response, which
        // lets the call through, and is not logged.
        if (callDetails.getCallDirection() != Call.Details.DIRECTION_INCOMING) {
            respondToCall(callDetails, new CallResponse.Builder().build());
            return;
        }

        SharedPreferences prefs = getSharedPreferences("nes_prefs", MODE_PRIVATE);
        // The flag defaults to false, so until the main screen has stored it the service allows
        // every incoming call.
        boolean appActive = prefs.getBoolean("enabled", false);

        if (!appActive) {
            String fallbackNumber = callDetails.getHandle() != null
                    ? callDetails.getHandle().getSchemeSpecificPart()
                    : null;

            CallDecisionLogger.logDecision(this, fallbackNumber, "PERMITIDA", "proteção desligada");
            respondToCall(callDetails, new CallResponse.Builder().build());
            return;
        }

        String incomingNumber = callDetails.getHandle() != null
                ? callDetails.getHandle().getSchemeSpecificPart()
                : null;

        // A missing handle or a blank number counts as hidden. It gets the same response as a
        // caller not in the contacts: disallowed, rejected, silenced, and left out of the call log
        // and notifications.
        if (incomingNumber == null || incomingNumber.trim().isEmpty()) {
            CallDecisionLogger.logDecision(this, incomingNumber, "BLOQUEADA", "número oculto/desconhecido");
            respondToCall(callDetails, new CallResponse.Builder()
                    .setDisallowCall(true)
                    .setRejectCall(true)
                    .setSilenceCall(true)
                    .setSkipCallLog(true)
                    .setSkipNotification(true)
                    .build());
            return;
        }

        // Variações do número usadas na busca da agenda
        HashSet<String> candidates = new HashSet<>();
        String original = incomingNumber.trim();
        addNumber(candidates, original);
        addNumber(candidates, PhoneNumberUtils.normalizeNumber(original));
        addNumber(candidates, PhoneNumberUtils.formatNumberToE164(original, "BR"));

        // Worked example for "+55 11 91234-5678": the digits are "5511912345678" with no "00"
        // prefix. Those 13 digits start with 55, so "11912345678" remains, and it has no leading
        // zero. The padded forms then add "5511912345678", "+5511912345678" and "011912345678",
        // and the tails add "912345678" and "12345678".
        String digitsOnly = original.replaceAll("[^0-9]", "");
        addNumber(candidates, digitsOnly);

        String noInternational = digitsOnly;
        // Strips one international "00" prefix, so "005511..." becomes "5511...".
        if (noInternational.startsWith("00")) noInternational = noInternational.substring(2);
        addNumber(candidates, noInternational);

        String withoutBrasilCountryCode = noInternational;
        // The length test over 11 stops an 11-digit national number that happens to start with 55
        // from losing its first two digits.
        if (withoutBrasilCountryCode.startsWith("55") && withoutBrasilCountryCode.length() > 11) {
            withoutBrasilCountryCode = withoutBrasilCountryCode.substring(2);
        }
        addNumber(candidates, withoutBrasilCountryCode);

        String nationalWithoutZero = withoutBrasilCountryCode;
        // Strips leading zeros but never below 10 digits, so "011912345678" becomes "11912345678"
        // while "0123456789" is kept as it is.
        while (nationalWithoutZero.startsWith("0") && nationalWithoutZero.length() > 10) {
            nationalWithoutZero = nationalWithoutZero.substring(1);
        }
        addNumber(candidates, nationalWithoutZero);

        if (nationalWithoutZero.length() >= 10) {
            addNumber(candidates, "55" + nationalWithoutZero);
            addNumber(candidates, "+55" + nationalWithoutZero);
            addNumber(candidates, "0" + nationalWithoutZero);
        }

        // The 9- and 8-digit tails give extra variants made of only the last digits, so a number
        // can still match when the contacts filter is given the shorter form.
        if (nationalWithoutZero.length() >= 9) {
            String last9 = nationalWithoutZero.length() <= 9
                    ? nationalWithoutZero
                    : nationalWithoutZero.substring(nationalWithoutZero.length() - 9);
            addNumber(candidates, last9);
        }

        if (nationalWithoutZero.length() >= 8) {
            String last8 = nationalWithoutZero.length() > 8
                    ? nationalWithoutZero.substring(nationalWithoutZero.length() - 8)
                    : nationalWithoutZero;
            addNumber(candidates, last8);
        }

        // A HashSet has no fixed order, so the order in which variants are looked up is
        // unspecified. The loop stops at the first variant for which the contacts filter returns
        // any row.
        ArrayList<String> numbersToCheck = new ArrayList<>(candidates);
        boolean isWhitelisted = false;

        for (String candidate : numbersToCheck) {
            Uri lookupUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(candidate)
            );

            // A null cursor, an empty result or a query that throws a RuntimeException (a
            // SecurityException without contacts access is one) counts as no match for that
            // variant, and the loop moves on. If every query fails, the call is blocked.
            try (Cursor cursor = getContentResolver().query(
                    lookupUri,
                    new String[]{ContactsContract.PhoneLookup._ID},
                    null,
                    null,
                    null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    isWhitelisted = true;
                    break;
                }
            } catch (RuntimeException ignored) {
            }
        }

        if (isWhitelisted) {
            CallDecisionLogger.logDecision(this, incomingNumber, "PERMITIDA", "número encontrado na agenda");
            respondToCall(callDetails, new CallResponse.Builder().build());
        } else {
            CallDecisionLogger.logDecision(this, incomingNumber, "BLOQUEADA", "fora da agenda");
            respondToCall(callDetails, new CallResponse.Builder()
                    .setDisallowCall(true)
                    .setRejectCall(true)
                    .setSilenceCall(true)
                    .setSkipCallLog(true)
                    .setSkipNotification(true)
                    .build());
        }
    }
}
