/*
 * Screen that lists saved watchlist entries read through WatchlistManager and lets the user open,
 * remove or clear them. onCreate binds views, builds the adapter and loads the list. onResume
 * reloads it so storage changes made elsewhere appear on return. Remove and clear write through
 * WatchlistManager and then reload from storage rather than editing the adapter. Opening an entry,
 * the back button and the bottom tabs all leave by finishing this activity.
 */
package com.tortevik.kineflixplayer.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tortevik.kineflixplayer.DialogClickListener;
import com.tortevik.kineflixplayer.MainActivity;
import com.tortevik.kineflixplayer.R;
import com.tortevik.kineflixplayer.model.WatchlistEntry;
import com.tortevik.kineflixplayer.ui.adapter.WatchlistAdapter;
import com.tortevik.kineflixplayer.util.WatchlistManager;

import java.util.ArrayList;

import kotlin.Unit;

public final class WatchlistActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private View emptyState;
    private BottomNavigationView bottomNav;
    private ImageButton backBtn;
    private TextView countText;
    private TextView clearAllText;

    /**
     * Created in setupRecycler and used by loadWatchlist, so setupRecycler must run first, as it
     * does in onCreate.
     */
    private WatchlistAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watchlist);

        initViews();
        setupRecycler();
        loadWatchlist();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadWatchlist();
    }

    private void initViews() {
        recyclerView = findViewById(R.id.wl_recycler);
        emptyState = findViewById(R.id.wl_empty_state);
        countText = findViewById(R.id.wl_count);
        clearAllText = findViewById(R.id.wl_clear_all);
        bottomNav = findViewById(R.id.bottom_nav);
        backBtn = findViewById(R.id.wl_back_btn);
        // The tab is selected before the item listener is attached, so this call runs none of the
        // navigation code below.
        bottomNav.setSelectedItemId(R.id.watchlist);

        com.google.android.gms.ads.AdView bannerAd = findViewById(R.id.banner_ad);
        // Premium users get the banner hidden and no ad request; others get it shown, with a new
        // request loaded on each onCreate.
        if (com.tortevik.kineflixplayer.util.PremiumManager.INSTANCE.isPremium(this)) {
            bannerAd.setVisibility(View.GONE);
        } else {
            bannerAd.setVisibility(View.VISIBLE);
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            bannerAd.loadAd(adRequest);
        }

        backBtn.setOnClickListener(view -> finish());
        clearAllText.setOnClickListener(view -> confirmClearAll());

        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            // Reselecting the current tab is accepted without navigating; unknown ids return
            // false, so the item is not shown as selected.
            if (id == R.id.watchlist) return true;
            if (id == R.id.home) {
                navigateTo(com.tortevik.kineflixplayer.MainActivity.class);
                return true;
            }
            if (id == R.id.downloads) {
                navigateTo(DownloadActivity.class);
                return true;
            }
            if (id == R.id.Premium) {
                navigateTo(PremiumActivity.class);
                return true;
            }
            return false;
        });
    }

    private void setupRecycler() {
        adapter = new WatchlistAdapter(
                entry -> {
                    openEntry((WatchlistEntry) entry);
                    return Unit.INSTANCE;
                },
                entry -> {
                    removeEntry((WatchlistEntry) entry);
                    return Unit.INSTANCE;
                }
        );
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void loadWatchlist() {
        ArrayList<WatchlistEntry> entries = WatchlistManager.INSTANCE.load(this);
        // The adapter receives its own copy, separate from the list used below for the count and
        // the empty check.
        adapter.submitList(new ArrayList<>(entries));

        boolean isEmpty = entries.isEmpty();
        emptyState.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

        // Only exactly one entry uses the singular string; 0 and 3 both use the plural format,
        // filled with 0 or 3.
        int count = entries.size();
        countText.setText(
                count == 1
                        ? getString(R.string.saved_count_one)
                        : getString(R.string.saved_count_many, count)
        );
    }

    private void openEntry(WatchlistEntry entry) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and closes anything above it
        // instead of stacking a new one; the URL travels in the watchlist_url extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("watchlist_url", entry.getUrl());
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private void removeEntry(WatchlistEntry entry) {
        // Removal is keyed by URL, then the whole list is reloaded from storage.
        WatchlistManager.INSTANCE.remove(this, entry.getUrl());
        loadWatchlist();
        Toast.makeText(this, getString(R.string.watchlist_removed), Toast.LENGTH_SHORT).show();
    }

    private void confirmClearAll() {
        // Reads storage rather than the adapter; with nothing saved, no dialog is shown.
        ArrayList<WatchlistEntry> entries = WatchlistManager.INSTANCE.load(this);
        if (entries.isEmpty()) return;

        new AlertDialog.Builder(this)
                .setTitle(R.string.clear_watchlist_title)
                .setMessage(R.string.clear_watchlist_message)
                .setPositiveButton(R.string.clear_all, new DialogClickListener(this, 1))
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Static, with the activity passed in, so code outside the class can clear every entry,
     * refresh the list and show the confirmation toast.
     */
    public static void onClearConfirmed(WatchlistActivity activity, DialogInterface dialog, int which) {
        WatchlistManager.INSTANCE.clearAll(activity);
        activity.loadWatchlist();
        Toast.makeText(activity, activity.getString(R.string.watchlist_cleared), Toast.LENGTH_SHORT).show();
    }

    private void navigateTo(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        // REORDER_TO_FRONT brings an existing instance of the target forward instead of creating
        // another; finishing then removes this screen from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
