/*
 * Keeps a recent-search list in private SharedPreferences as one Gson JSON array, and matches
 * entries by URL. Each change loads the whole list, edits it and writes the whole list back.
 */
package com.tortevik.kineflixplayer.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tortevik.kineflixplayer.model.RecentSearchEntry;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

/**
 * SharedPreferences-backed recent search history (max 20 entries).
 */
public final class RecentSearchManager {
    public static final RecentSearchManager INSTANCE = new RecentSearchManager();
    private static final String PREFS_NAME = "kineflix_recent";
    private static final String KEY_RECENTS = "recent_searches";
    private static final int MAX_ITEMS = 20;
    private static final Gson gson = new Gson();

    private RecentSearchManager() {
    }

    private final SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Removes every earlier entry with the same URL, puts the new entry first, then drops the
     * oldest from the end. For example, 20 stored entries plus one new URL leave the newest 20.
     */
    public final void save(Context ctx, RecentSearchEntry entry) {
        ArrayList<RecentSearchEntry> list = load(ctx);
        Iterator<RecentSearchEntry> iterator = list.iterator();

        while (iterator.hasNext()) {
            if (Objects.equals(iterator.next().getUrl(), entry.getUrl())) {
                iterator.remove();
            }
        }

        list.add(0, entry);
        while (list.size() > MAX_ITEMS) {
            list.remove(list.size() - 1);
        }
        prefs(ctx).edit().putString(KEY_RECENTS, gson.toJson(list)).apply();
    }

    /**
     * A missing value, unparseable JSON or a null decode all yield a new empty list, so callers
     * never receive null.
     */
    public final ArrayList<RecentSearchEntry> load(Context ctx) {
        String value = prefs(ctx).getString(KEY_RECENTS, null);
        if (value == null) {
            return new ArrayList<>();
        }
        try {
            // The anonymous TypeToken subclass keeps the generic type, so Gson builds
            // RecentSearchEntry objects.
            Type type = new TypeToken<ArrayList<RecentSearchEntry>>() {
            }.getType();
            ArrayList<RecentSearchEntry> list = gson.fromJson(value, type);
            return list == null ? new ArrayList<>() : list;
        } catch (Exception unused) {
            return new ArrayList<>();
        }
    }

    /**
     * Drops every entry with this URL and rewrites the list even when nothing matched.
     */
    public final void remove(Context ctx, String url) {
        ArrayList<RecentSearchEntry> list = load(ctx);
        Iterator<RecentSearchEntry> iterator = list.iterator();

        while (iterator.hasNext()) {
            if (Objects.equals(iterator.next().getUrl(), url)) {
                iterator.remove();
            }
        }

        prefs(ctx).edit().putString(KEY_RECENTS, gson.toJson(list)).apply();
    }

    /**
     * Removes the key entirely, after which load returns an empty list.
     */
    public final void clearAll(Context ctx) {
        prefs(ctx).edit().remove(KEY_RECENTS).apply();
    }
}
