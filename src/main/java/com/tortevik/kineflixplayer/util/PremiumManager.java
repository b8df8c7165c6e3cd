/*
 * Stores a premium status in private SharedPreferences and checks it again on each read; the
 * status is either paid or a timed temporary grant. Each record write is signed through
 * NativeUrlBridge over the package name, Android ID, app version code and all record fields. Each
 * check recomputes that signature and compares it with the stored one. A temporary grant tracks a
 * wall-clock expiry and an elapsedRealtime window, and the smaller remaining time counts. Checks
 * that pass refresh the last-seen wall and elapsed stamps, which hasClockRollback compares; a
 * failed or expired check clears the whole record.
 */
package com.tortevik.kineflixplayer.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.Objects;

import kotlin.text.StringsKt;

public final class PremiumManager {
    public static final PremiumManager INSTANCE = new PremiumManager();
    /**
     * Two minutes: wall-clock time may trail elapsed time by this much before a rollback is
     * reported.
     */
    private static final long CLOCK_SKEW_TOLERANCE_MS = 120000L;
    private static final String PREF_NAME = "kineflix_premium";
    private static final String KEY_ELAPSED_AT_GRANT = "premium_elapsed_at_grant_ms";
    private static final String KEY_ELAPSED_DURATION = "premium_elapsed_duration_ms";
    private static final String KEY_EXPIRY = "premium_expiry_ms";
    private static final String KEY_ISSUED_AT = "premium_issued_at_ms";
    private static final String KEY_LAST_SEEN_ELAPSED = "premium_last_seen_elapsed_ms";
    private static final String KEY_LAST_SEEN_WALL = "premium_last_seen_wall_ms";
    private static final String KEY_SIGNATURE = "premium_sig";
    private static final String KEY_TYPE = "premium_type";
    /**
     * Stored values of KEY_TYPE; none is also the default when no record exists.
     */
    private static final String TYPE_NONE = "none";
    private static final String TYPE_PAID = "paid";
    private static final String TYPE_TEMPORARY = "temporary";

    private PremiumManager() {
    }

    private final SharedPreferences prefs(Context ctx) {
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("kineflix_premium", 0);
        return sharedPreferences;
    }


    /**
     * Returns the Android ID, or an empty string when none is available. A different ID changes
     * the signed payload, so a record copied to another device fails the signature comparison.
     */
    private final String getDeviceBinding(Context ctx) {
        String id;
        ContentResolver contentResolver = ctx.getContentResolver();
        String string = Settings.Secure.getString(contentResolver, "android_id");
        id = string == null ? "" : string;
        return id;
    }

    /**
     * Uses getLongVersionCode on API 28 and later and the int versionCode below that. Any failure,
     * such as the package not being found, is rethrown unchecked. The version code is part of the
     * signed payload, so a record written under another version code fails verification and is
     * cleared.
     */
    private final long getAppVersionCode(Context ctx) {
        try {
            long longVersionCode;
            PackageManager packageManager = ctx.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= 28) {
                longVersionCode = packageInfo.getLongVersionCode();
            } else {
                longVersionCode = packageInfo.versionCode;
            }
            return longVersionCode;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Joins the fields with pipes in a fixed order. Both the writer and the verifier call this, so
     * changing the order or the field set invalidates every stored record. For a paid grant with
     * version code 42 the payload is pkg|id|42|paid|0|issuedAt|0|0.
     */
    private final String signRecord(Context ctx, String type, long expiryMs, long issuedAtMs, long elapsedAtGrantMs, long elapsedDurationMs) {
        String pkg = ctx.getPackageName();
        String device = getDeviceBinding(ctx);
        long versionCode = getAppVersionCode(ctx);
        String payload = pkg + "|" + device + "|" + versionCode + "|" + type + "|" + expiryMs + "|" + issuedAtMs + "|" + elapsedAtGrantMs + "|" + elapsedDurationMs;
        return NativeUrlBridge.INSTANCE.signPremiumPayload(payload);
    }

    /**
     * Writes the record fields, the signature and fresh last-seen stamps in one editor. apply
     * updates the in-memory preferences at once, so a check right after a grant sees the new
     * record.
     */
    private final void writePremiumRecord(Context ctx, String type, long expiryMs, long issuedAtMs, long elapsedAtGrantMs, long elapsedDurationMs) {
        long currentElapsed;
        String sig = signRecord(ctx, type, expiryMs, issuedAtMs, elapsedAtGrantMs, elapsedDurationMs);
        SharedPreferences prefs = prefs(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        SharedPreferences.Editor putString = editor.putString(KEY_TYPE, type);
        SharedPreferences.Editor putLong = putString.putLong(KEY_EXPIRY, expiryMs);
        SharedPreferences.Editor putLong2 = putLong.putLong(KEY_ISSUED_AT, issuedAtMs);
        SharedPreferences.Editor putLong3 = putLong2.putLong(KEY_ELAPSED_AT_GRANT, elapsedAtGrantMs);
        SharedPreferences.Editor putString2 = putLong3.putLong(KEY_ELAPSED_DURATION, elapsedDurationMs);
        SharedPreferences.Editor putLong4 = putString2.putString(KEY_SIGNATURE, sig);
        // Fresh stamps reset the rollback baseline, so older stamps cannot cause a newly granted
        // record to be rejected.
        SharedPreferences.Editor putLong5 = putLong4.putLong(KEY_LAST_SEEN_WALL, System.currentTimeMillis());
        currentElapsed = SystemClock.elapsedRealtime();
        putLong5.putLong(KEY_LAST_SEEN_ELAPSED, currentElapsed).apply();
    }

    /**
     * Checks, in order, the stored type, the expected expiry, a positive issue time, a non-blank
     * signature, positive elapsed fields for temporary grants, the rollback test and the
     * recomputed signature; the first failure returns false. Paid records are checked with an
     * expected expiry of 0, so a paid record with any other expiry fails.
     */
    private final boolean isRecordValid(Context ctx, String expectedType, long expectedExpiry) {
        String string = prefs(ctx).getString(KEY_TYPE, TYPE_NONE);
        String typeValue = string == null ? TYPE_NONE : string;
        SharedPreferences prefs = prefs(ctx);
        long expiryMs = prefs.getLong(KEY_EXPIRY, 0L);
        long issuedAtMs = prefs.getLong(KEY_ISSUED_AT, 0L);
        long elapsedAtGrantMs = prefs.getLong(KEY_ELAPSED_AT_GRANT, 0L);
        long elapsedDurationMs = prefs.getLong(KEY_ELAPSED_DURATION, 0L);
        String string2 = prefs.getString(KEY_SIGNATURE, "");
        String sig = string2 == null ? "" : string2;

        if (!typeValue.equals(expectedType)) {
            return false;
        }
        if (expiryMs != expectedExpiry) {
            return false;
        }
        // clearPremium writes 0 here, so a cleared record never validates.
        if (issuedAtMs <= 0) {
            return false;
        }
        if (StringsKt.isBlank(sig)) {
            return false;
        }
        if (Objects.equals(expectedType, TYPE_TEMPORARY)) {
            // If either elapsed field is <= 0, the record is invalid
            if (elapsedAtGrantMs <= 0) {
                return false;
            }
            if (elapsedDurationMs <= 0) {
                return false;
            }
        }
        // Runs before the signature check, so a rolled-back clock fails even when the record is
        // correctly signed.
        if (hasClockRollback(prefs)) {
            return false;
        }
        String recomputed = signRecord(ctx, typeValue, expiryMs, issuedAtMs, elapsedAtGrantMs, elapsedDurationMs);
        return sig.equals(recomputed);
    }

    /**
     * Compares the time that has passed on the wall clock with the time that has passed on
     * elapsedRealtime since the last stamps. For example, if 10 minutes pass on elapsedRealtime
     * but only 5 on the wall clock, 300000 + 120000 < 600000 and a rollback is reported. Stamps of
     * zero skip the test. After a reboot elapsedRealtime restarts, elapsedDelta2 turns negative
     * and the test cannot trigger.
     */
    private final boolean hasClockRollback(SharedPreferences prefs) {
        long lastSeenWall = prefs.getLong(KEY_LAST_SEEN_WALL, 0L);
        long lastSeenElapsed = prefs.getLong(KEY_LAST_SEEN_ELAPSED, 0L);
        if (lastSeenWall <= 0) {
            return false;
        }
        if (lastSeenElapsed <= 0) {
            return false;
        }
        long timeNow2 = System.currentTimeMillis();
        long wallDelta = timeNow2 - lastSeenWall;
        long elapsedDelta2 = SystemClock.elapsedRealtime() - lastSeenElapsed;
        if (wallDelta + CLOCK_SKEW_TOLERANCE_MS < elapsedDelta2) {
            return true;
        }
        return false;
    }

    /**
     * Refreshes both stamps after a check passes, so the next rollback test measures from this
     * moment.
     */
    private final void touchLastSeen(Context ctx) {
        prefs(ctx)
                .edit()
                .putLong(KEY_LAST_SEEN_WALL, System.currentTimeMillis())
                .putLong(KEY_LAST_SEEN_ELAPSED, SystemClock.elapsedRealtime())
                .apply();
    }

    /**
     * Overwrites every field, stamps included, instead of removing the keys; type none makes both
     * premium checks return false straight away.
     */
    public final void clearPremium(Context ctx) {
        prefs(ctx)
                .edit()
                .putString(KEY_TYPE, TYPE_NONE)
                .putLong(KEY_EXPIRY, 0L)
                .putString(KEY_SIGNATURE, "")
                .putLong(KEY_ISSUED_AT, 0L)
                .putLong(KEY_ELAPSED_AT_GRANT, 0L)
                .putLong(KEY_ELAPSED_DURATION, 0L)
                .putLong(KEY_LAST_SEEN_WALL, 0L)
                .putLong(KEY_LAST_SEEN_ELAPSED, 0L)
                .apply();
    }

    /**
     * Returns the smaller of the wall-clock and elapsed remaining times, floored at zero. For
     * example, 30 minutes left by wall clock and 20 by elapsed time gives 1200000. The
     * isTemporaryPremiumActive call may clear an invalid record and also refreshes the stamps.
     * After a reboot, elapsedRealtime restarts low, which inflates elapsedRemaining, so the
     * wall-clock figure decides.
     */
    public final long getRemainingMillis(Context ctx) {
        if (!isTemporaryPremiumActive(ctx)) {
            return 0L;
        }

        SharedPreferences prefs = prefs(ctx);
        long expiryMs = prefs.getLong(KEY_EXPIRY, 0L);
        long wallRemaining = expiryMs - System.currentTimeMillis();

        long elapsedAtGrantMs = prefs.getLong(KEY_ELAPSED_AT_GRANT, 0L);
        long elapsedDurationMs = prefs.getLong(KEY_ELAPSED_DURATION, 0L);
        long currentElapsedMs = SystemClock.elapsedRealtime();

        long expectedEndMs = elapsedAtGrantMs + elapsedDurationMs;
        long elapsedRemaining = expectedEndMs - currentElapsedMs;

        long remaining = Math.min(wallRemaining, elapsedRemaining);
        if (remaining <= 0) return 0L;

        return Math.max(0L, remaining);
    }

    /**
     * A paid record has expiry, elapsed start and duration all set to zero; only its type, issue
     * time and signature carry meaning.
     */
    public final void grantPaid(Context ctx) {
        writePremiumRecord(ctx, TYPE_PAID, 0L, System.currentTimeMillis(), 0L, 0L);
    }

    /**
     * Extends an active temporary grant by adding the current remaining time to the new minutes
     * and starting a fresh record now. For example, 5 minutes left plus minutes=30 gives
     * totalDuration 2100000 and an expiry of now + 2100000. With no active temporary grant it
     * starts from zero, and a stored paid record is replaced by the temporary one.
     */
    public final void grantTemporary(Context ctx, int minutes) {
        long currentRemaining;
        long minutePlus = minutes;
        // minutes is widened to long before multiplying, so the product cannot overflow int. With
        // no active grant, minutes of zero or less produce a duration that the validator rejects.
        long duration = minutePlus * ((long) 60000);
        SharedPreferences prefs = prefs(ctx);

        if (isTemporaryPremiumActive(ctx)) {
            long expiry = prefs.getLong(KEY_EXPIRY, 0L);
            long wallRemain = expiry - System.currentTimeMillis();

            long elapsedAtGrant = prefs.getLong(KEY_ELAPSED_AT_GRANT, 0L);
            long duration2 = prefs.getLong(KEY_ELAPSED_DURATION, 0L);
            long elapsedNow = SystemClock.elapsedRealtime();
            long elapsedRemain = elapsedAtGrant + duration2 - elapsedNow;
            currentRemaining = Math.max(0L, Math.min(wallRemain, elapsedRemain));
        } else {
            currentRemaining = 0;
        }

        long totalDuration = currentRemaining + duration;
        long now = System.currentTimeMillis();
        long nowElapsed = SystemClock.elapsedRealtime();
        writePremiumRecord(ctx, TYPE_TEMPORARY, now + totalDuration, now, nowElapsed, totalDuration);
    }

    /**
     * Runs a cheap type check before full validation; a failing paid record is cleared, and a
     * passing one refreshes the last-seen stamps.
     */
    public final boolean isPaidPremium(Context ctx) {
        SharedPreferences prefs = prefs(ctx);
        String type = prefs.getString(KEY_TYPE, TYPE_NONE);
        if (!Objects.equals(type, TYPE_PAID)) {
            return false;
        }
        if (!isRecordValid(ctx, TYPE_PAID, 0L)) {
            clearPremium(ctx);
            return false;
        }
        touchLastSeen(ctx);
        return true;
    }

    /**
     * Checks paid before temporary; each check can clear the record or refresh the stamps as a
     * side effect.
     */
    public final boolean isPremium(Context ctx) {
        boolean paidPremium = isPaidPremium(ctx);
        if (!paidPremium) {
            boolean temporaryPremium = isTemporaryPremiumActive(ctx);
            if (!temporaryPremium) {
                return false;
            }
        }
        return true;
    }

    /**
     * After the record validates, both the wall-clock window and the elapsed window must still be
     * open. If either one has run out, the record is cleared.
     */
    public final boolean isTemporaryPremiumActive(Context ctx) {
        SharedPreferences prefs = prefs(ctx);
        String type = prefs.getString(KEY_TYPE, TYPE_NONE);
        if (!Objects.equals(type, TYPE_TEMPORARY)) {
            return false;
        }
        long expiryMs = prefs.getLong(KEY_EXPIRY, 0L);
        if (!isRecordValid(ctx, TYPE_TEMPORARY, expiryMs)) {
            clearPremium(ctx);
            return false;
        }
        long wallRemaining = expiryMs - System.currentTimeMillis();

        long elapsedAtGrantMs = prefs.getLong(KEY_ELAPSED_AT_GRANT, 0L);
        long elapsedDurationMs = prefs.getLong(KEY_ELAPSED_DURATION, 0L);
        long currentElapsedMs = SystemClock.elapsedRealtime();
        long expectedEndMs = elapsedAtGrantMs + elapsedDurationMs;
        long elapsedRemaining = expectedEndMs - currentElapsedMs;
        if (wallRemaining <= 0) {
            clearPremium(ctx);
            return false;
        }
        if (elapsedRemaining <= 0) {
            clearPremium(ctx);
            return false;
        }

        touchLastSeen(ctx);
        return true;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic erasure makes the cast a no-op, so the original Throwable is thrown unchanged.
        // The RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
