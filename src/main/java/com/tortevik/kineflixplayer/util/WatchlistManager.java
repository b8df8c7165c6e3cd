/*
 * Keeps a watchlist in private SharedPreferences as a Gson JSON array and matches entries by URL.
 * Each operation loads the full list, and each change writes the whole list back through save; new
 * entries go to the front.
 */
package com.tortevik.kineflixplayer.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tortevik.kineflixplayer.model.WatchlistEntry;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public final class WatchlistManager {
    public static final WatchlistManager INSTANCE = new WatchlistManager();
    private static final String PREFS_NAME = "kineflix_watchlist";
    private static final String KEY_LIST = "watchlist_entries";
    private static final Gson gson = new Gson();

    private WatchlistManager() {
    }

    private final SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Scans a freshly loaded list and returns true at the first entry with an equal URL; a null
     * URL matches a null URL.
     */
    public final boolean isSaved(Context ctx, String url) {
        ArrayList<WatchlistEntry> list = load(ctx);
        Iterator<WatchlistEntry> iterator = list.iterator();

        boolean found = false;
        while (iterator.hasNext()) {
            if (Objects.equals(iterator.next().getUrl(), url)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * A missing, unreadable or null-decoding value gives an empty list; a corrupt value is
     * therefore overwritten at the next save.
     */
    public final ArrayList<WatchlistEntry> load(Context ctx) {
        String value = prefs(ctx).getString(KEY_LIST, null);
        if (value == null) {
            return new ArrayList<>();
        }
        try {
            Type type = new TypeToken<ArrayList<WatchlistEntry>>() {
            }.getType();
            ArrayList<WatchlistEntry> list = gson.fromJson(value, type);
            return list == null ? new ArrayList<>() : list;
        } catch (Exception unused) {
            return new ArrayList<>();
        }
    }

    /**
     * If an entry with this URL exists, it is removed and the method returns false; otherwise the
     * entry goes first and it returns true. The result therefore says whether the item is now
     * saved. Only the first match is removed, whereas remove clears every match.
     */
    public final boolean toggle(Context ctx, WatchlistEntry entry) {
        ArrayList<WatchlistEntry> list = load(ctx);
        Iterator<WatchlistEntry> iterator = list.iterator();

        // Counts the entries before the match, and becomes -1 when the scan ends without finding
        // one.
        int index = 0;
        while (true) {
            if (!iterator.hasNext()) {
                index = -1;
                break;
            }
            if (Objects.equals(iterator.next().getUrl(), entry.getUrl())) {
                break;
            }
            index++;
        }

        if (index >= 0) {
            // Remove existing item
            list.remove(index);
            save(ctx, list);
            return false;
        }

        list.add(0, entry);
        save(ctx, list);
        return true;
    }

    /**
     * Removes every entry with this URL and saves even when nothing matched.
     */
    public final void remove(Context ctx, String url) {
        ArrayList<WatchlistEntry> list = load(ctx);
        Iterator<WatchlistEntry> iterator = list.iterator();

        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            if (Objects.equals(iterator.next().getUrl(), url)) {
                iterator.remove();
            }
        }
        save(ctx, list);
    }

    public final void clearAll(Context ctx) {
        prefs(ctx).edit().remove(KEY_LIST).apply();
    }

    /**
     * Serializes the whole list; apply updates memory at once and writes to disk in the
     * background.
     */
    private final void save(Context ctx, ArrayList<WatchlistEntry> list) {
        prefs(ctx).edit().putString(KEY_LIST, gson.toJson(list)).apply();
    }
}
