package com.tortevik.kineflixplayer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.tortevik.kineflixplayer.MainActivity;
import com.tortevik.kineflixplayer.R;
import com.tortevik.kineflixplayer.util.PremiumManager;

import java.util.Arrays;

/**
 * PremiumActivity — shows the current ad/premium status and lets users
 * choose an ad-unlock duration, or subscribe to a monthly/yearly plan.
 *
 * ## Ad-Unlock Flow
 * 1. User taps an unlock button (30 min, 2 hrs, or 1 day).
 * 2. We show one or more Rewarded ads in sequence (1 ad for 30 min,
 *    2 ads for 2 hrs, 3 ads for 1 day).
 * 3. When the user has earned the required rewards, we grant a
 *    TemporaryPremium for the chosen duration.
 * 4. The countdown appears and auto-refreshes.
 *
 * ## Subscription Plans
 * Monthly / Yearly show a "Coming Soon" billing placeholder.
 */
public final class PremiumActivity extends AppCompatActivity {

    // ── UI refs ───────────────────────────────────────────────────────────────
    private ImageButton backBtn;
    private TextView    statusBadge;
    private TextView    statusTitle;
    private TextView    statusSubtitle;
    private TextView    adLoadingText;
    TextView timeRemainingText;
    private LinearLayout premiumBanner;

    private MaterialButton btn30min;
    private MaterialButton btn2hrs;
    private MaterialButton btn1day;
    private MaterialButton btnMonthly;
    private MaterialButton btnYearly;

    private TextView adProgressText;

    private BottomNavigationView bottomNav;

    // ── AdMob ─────────────────────────────────────────────────────────────────
    /** Number of rewarded ads required for the 1-day unlock. */
    private static final int ADS_FOR_DAY   = 3;
    /** Number of rewarded ads required for the 30-min unlock. */
    private static final int ADS_FOR_30MIN = 1;
    /** Number of rewarded ads required for the 2-hrs unlock. */
    private static final int ADS_FOR_2HRS  = 2;

    private RewardedAd rewardedAd;
    private CountDownTimer countdownTimer;

    /** How many ads the user has watched for the current unlock session. */
    private int adsWatchedThisSession = 0;
    /** Duration (in minutes) for the currently pending unlock. 0 = none. */
    private int pendingUnlockMinutes  = 0;
    private boolean isAdLoading       = false;

    // ─────────────────────────────────────────────────────────────────────────

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        initViews();
        setupClickListeners();
        // Loading starts at creation so an ad is more likely ready by the first tap.
        loadRewardedAd();
        refreshUI();
    }

    @Override public void onResume() {
        super.onResume();
        // Refresh whenever the activity becomes visible (e.g. after ad dismiss)
        refreshUI();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Stops the timer so its onFinish cannot call refreshUI after the activity is gone.
        if (countdownTimer != null) countdownTimer.cancel();
    }

    // ── View Initialisation ───────────────────────────────────────────────────

    private void initViews() {
        backBtn          = findViewById(R.id.premium_back_btn);
        statusBadge      = findViewById(R.id.premium_status_badge);
        statusTitle      = findViewById(R.id.premium_status_title);
        statusSubtitle   = findViewById(R.id.premium_status_subtitle);
        timeRemainingText = findViewById(R.id.premium_time_remaining);
        premiumBanner    = findViewById(R.id.premium_active_banner);

        btn30min  = findViewById(R.id.btn_unlock_30min);
        btn2hrs   = findViewById(R.id.btn_unlock_2hrs);
        btn1day   = findViewById(R.id.btn_unlock_1day);
        btnMonthly = findViewById(R.id.btn_plan_monthly);
        btnYearly  = findViewById(R.id.btn_plan_yearly);

        adProgressText  = findViewById(R.id.ad_progress_text);
        adLoadingText   = findViewById(R.id.ad_loading_text);

        bottomNav = findViewById(R.id.bottom_nav);
        bottomNav.setSelectedItemId(R.id.Premium);
        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            // Already on this screen, so the item is consumed without navigating.
            if (id == R.id.Premium) {
                return true;
            } else if (id == R.id.home) {
                navigateTo(MainActivity.class);
                return true;
            } else if (id == R.id.watchlist) {
                navigateTo(WatchlistActivity.class);
                return true;
            } else if (id == R.id.downloads) {
                navigateTo(DownloadActivity.class);
                return true;
            }
            return false;
        });
    }

    // ── Click Listeners ───────────────────────────────────────────────────────

    private void setupClickListeners() {
        backBtn.setOnClickListener(new PremiumClickListener(this, 0));

        // Ad-based unlock buttons
        btn30min.setOnClickListener(new PremiumClickListener(this, 1));
        btn2hrs .setOnClickListener(new PremiumClickListener(this, 2));
        btn1day .setOnClickListener(new PremiumClickListener(this, 3));

        // Subscription plans — billing placeholder
        btnMonthly.setOnClickListener(new PremiumClickListener(this, 4));
        btnYearly .setOnClickListener(new PremiumClickListener(this, 5));
    }

    public static void onBackClicked(PremiumActivity a, View v) { a.finish(); }
    public static void onUnlockThirtyMinClicked(PremiumActivity a, View v) { a.requestAdUnlock(30,  ADS_FOR_30MIN); }
    public static void onUnlockTwoHrsClicked(PremiumActivity a, View v) { a.requestAdUnlock(120, ADS_FOR_2HRS); }
    public static void onUnlockDayClicked(PremiumActivity a, View v) { a.requestAdUnlock(1440, ADS_FOR_DAY); }
    public static void onMonthlyPlanClicked(PremiumActivity a, View v) { a.launchBillingFlow("monthly"); }
    public static void onYearlyPlanClicked(PremiumActivity a, View v) { a.launchBillingFlow("yearly"); }

    // ── AdMob Rewarded Ad Loading ─────────────────────────────────────────────

    private void loadRewardedAd() {
        // Only one load runs at a time; both callbacks clear the flag, so a later call can retry
        // after a failure.
        if (isAdLoading) return;
        isAdLoading = true;
        adLoadingText.setVisibility(View.VISIBLE);

        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(
                this,
                "ca-app-pub-0000000000000000/0000000000",
                adRequest,
                new RewardedAdLoadCallback() {
                    @Override public void onAdLoaded(RewardedAd ad) {
                        rewardedAd   = ad;
                        isAdLoading  = false;
                        adLoadingText.setVisibility(View.GONE);
                    }
                    @Override public void onAdFailedToLoad(LoadAdError error) {
                        rewardedAd  = null;
                        isAdLoading = false;
                        adLoadingText.setVisibility(View.GONE);
                    }
                });
    }

    // ── Ad-Unlock Logic ───────────────────────────────────────────────────────

    /**
     * Entry point for tapping an unlock button.
     *
     * @param minutes       Duration to grant (30, 120, or 1440).
     * @param adsRequired   Number of rewarded ads to watch first.
     */
    private void requestAdUnlock(int minutes, int adsRequired) {
        // Ads are not offered while any premium is active; refreshUI also disables these buttons
        // in that state.
        if (PremiumManager.INSTANCE.isPremium(this)) {
            Toast.makeText(this, "You already have Premium active!", Toast.LENGTH_SHORT).show();
            return;
        }

        // If already watched enough ads this session and just need to grant privilege
        if (adsWatchedThisSession >= adsRequired) {
            grantTemporaryPremium(minutes);
            return;
        }

        // Overwritten on every tap, so the reward handler grants the most recently tapped
        // duration.
        pendingUnlockMinutes = minutes;
        showNextAd(adsRequired);
    }

    private void showNextAd(int adsRequired) {
        // Null means not yet loaded, load failed, or the last ad was already shown; the user has
        // to tap again once loading finishes.
        if (rewardedAd == null) {
            Toast.makeText(this, "Ad not ready yet. Please try again in a moment.", Toast.LENGTH_SHORT).show();
            loadRewardedAd();
            return;
        }

        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // A shown ad is dropped so it is never shown twice; the next ad comes only from a
                // fresh load.
                rewardedAd = null;
                loadRewardedAd(); // Pre-load next ad
            }
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Toast.makeText(PremiumActivity.this, "Ad failed to show. Try again.", Toast.LENGTH_SHORT).show();
                loadRewardedAd();
            }
        });

        // The count rises only when the reward is earned, so closing an ad early adds nothing.
        rewardedAd.show(this, rewardItem -> {
            // User earned the reward — count it toward our total
            adsWatchedThisSession++;
            updateAdProgressText();

            // adsRequired comes from the tap that started this ad, e.g. 3 for the 1-day unlock.
            if (adsWatchedThisSession >= adsRequired) {
                // Enough ads watched — grant premium!
                grantTemporaryPremium(pendingUnlockMinutes);
            } else {
                // Need more ads — prompt the user and load the next one
                int remaining = adsRequired - adsWatchedThisSession;
                Toast.makeText(this,
                        "Great! Watch " + remaining + " more ad" + (remaining > 1 ? "s" : "") + " to unlock.",
                        Toast.LENGTH_SHORT).show();
                // The dismiss callback also calls loadRewardedAd; the isAdLoading guard turns
                // whichever call comes second into a no-op while a load is in flight.
                loadRewardedAd(); // load next ad
            }
        });
    }

    private void grantTemporaryPremium(int minutes) {
        PremiumManager.INSTANCE.grantTemporary(this, minutes);
        // Resetting here makes every unlock start from zero ads, whichever path granted it.
        adsWatchedThisSession = 0;   // reset for next session
        // Integer division: 30 gives "30 minutes", 120 gives "2 hours", 1440 gives "1 day"; 90
        // would read "1 hours".
        String duration = minutes < 60 ? minutes + " minutes"
                        : minutes < 1440 ? (minutes / 60) + " hours"
                        : "1 day";
        Toast.makeText(this, "🎉 Premium unlocked for " + duration + "!",
                Toast.LENGTH_LONG).show();
        refreshUI();
    }

    // ── Billing Placeholder ───────────────────────────────────────────────────

    private void launchBillingFlow(String plan) {
        Toast.makeText(this,
                "Billing coming soon! Plan: " + plan,
                Toast.LENGTH_SHORT).show();
    }

    // ── UI State Refresh ──────────────────────────────────────────────────────

    void refreshUI() {
        // Cancel any running countdown
        if (countdownTimer != null) countdownTimer.cancel();

        // Premium state is read fresh on every call, so onResume, grants and timer expiry all show
        // current data.
        PremiumManager manager = PremiumManager.INSTANCE;
        boolean isPremium   = manager.isPremium(this);
        boolean isPaid      = manager.isPaidPremium(this);
        long    remainingMs = manager.getRemainingMillis(this);

        if (isPremium) {
            // ── Active premium state ──
            premiumBanner.setVisibility(View.VISIBLE);
            statusBadge.setText(isPaid ? "✨ PREMIUM" : "⏳ TEMP PREMIUM");
            statusTitle.setText(isPaid ? "You're a Premium Member!" : "Temporary Premium Active");
            statusSubtitle.setText(isPaid
                    ? "Enjoy unlimited ad-free streaming."
                    : "Ads are off for now. Enjoy!");

            // Paid premium never shows a countdown; temporary premium with no time left hides it
            // too.
            if (!isPaid && remainingMs > 0) {
                startCountdown(remainingMs);
            } else {
                timeRemainingText.setVisibility(View.GONE);
            }

            // Disable ad-unlock buttons since we already have access
            setAdButtonsEnabled(false, "Already Premium");
        } else {
            // ── Free tier state ──
            premiumBanner.setVisibility(View.GONE);
            statusBadge.setText("🔓 FREE");
            statusTitle.setText("Upgrade to Premium");
            statusSubtitle.setText("Remove ads and unlock the full experience.");
            timeRemainingText.setVisibility(View.GONE);
            setAdButtonsEnabled(true, null);
        }

        updateAdProgressText();
    }

    /**
     * Starts a live countdown that refreshes the time display every second.
     */
    private void startCountdown(long millis) {
        timeRemainingText.setVisibility(View.VISIBLE);
        // refreshUI cancels the previous timer before this runs, so repeated refreshes never leave
        // two timers writing the same text.
        countdownTimer = new CountDownTimer(millis, 1000) {
            @Override public void onTick(long msLeft) {
                // Example: 5,025,000 ms gives h=1, m=23, s=45, shown as 01:23:45. Leftover
                // milliseconds are dropped.
                long h = msLeft / 3_600_000;
                long m = (msLeft % 3_600_000) / 60_000;
                long s = (msLeft % 60_000) / 1_000;
                timeRemainingText.setText(
                        String.format("⏱ %02d:%02d:%02d remaining", h, m, s));
            }
            @Override public void onFinish() {
                timeRemainingText.setText("⏱ 00:00:00 remaining");
                // Re-reads premium state, so once PremiumManager reports it expired the screen
                // switches to the free tier and re-enables the buttons.
                refreshUI(); // transition to expired state
            }
        }.start();
    }

    private void setAdButtonsEnabled(boolean enabled, String reason) {
        // Only the ad-unlock buttons are toggled; the plan buttons stay enabled in every state.
        for (MaterialButton btn : Arrays.asList(btn30min, btn2hrs, btn1day)) {
            btn.setEnabled(enabled);
        }
    }

    private void updateAdProgressText() {
        // Hidden at zero, which includes right after a grant resets the count.
        if (adsWatchedThisSession == 0) {
            adProgressText.setVisibility(View.GONE);
        } else {
            adProgressText.setVisibility(View.VISIBLE);
            adProgressText.setText("Ads watched this session: " + adsWatchedThisSession);
        }
    }

    // ── Navigation ────────────────────────────────────────────────────────────

    private void navigateTo(Class<?> target) {
        Intent intent = new Intent(this, target);
        // Brings an existing instance of the target forward instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing removes this screen, so Back from the target does not return here.
        finish();
    }
}
