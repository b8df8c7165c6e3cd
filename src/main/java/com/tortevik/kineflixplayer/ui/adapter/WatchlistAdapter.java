/*
 * Shows watchlist entries as rows of item_watchlist, each with a title, a subtitle, a "Saved"
 * date, a Glide-loaded thumbnail and a delete button. The ListAdapter uses DIFF_CALLBACK to match
 * entries by URL and to rebind them when equals reports a change. onCreateViewHolder inflates a
 * row and the ViewHolder caches its five child views. onBindViewHolder fills those views, formats
 * the entry's timestamp with the adapter's shared dateFormat and sets both click handlers again. A
 * tap on the row sends the entry to onPlayClick, and a tap on the delete button sends it to
 * onDeleteClick.
 */
package com.tortevik.kineflixplayer.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.tortevik.kineflixplayer.model.WatchlistEntry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class WatchlistAdapter extends ListAdapter<WatchlistEntry, WatchlistAdapter.ViewHolder> {

    public static final Companion Companion = new Companion(null);

    /**
     * Receives the WatchlistEntry of the tapped row.
     */
    private final Function1 onPlayClick;
    /**
     * Receives the entry whose delete button was tapped; the list only changes once the caller
     * submits a new one.
     */
    private final Function1 onDeleteClick;

    /**
     * One formatter per adapter is reused for every bind. The pattern gives an abbreviated month
     * name, an unpadded day and a four-digit year. The locale is fixed when the adapter is
     * constructed, so a later change of the device locale only shows up in a new adapter.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());

    /**
     * Rows are keyed by URL, so an entry whose subtitle or timestamp changes keeps its row and is
     * rebound. Any difference that WatchlistEntry.equals detects counts as changed contents.
     */
    private static final DiffUtil.ItemCallback<WatchlistEntry> DIFF_CALLBACK = new DiffUtil.ItemCallback<WatchlistEntry>() {
        @Override
        public boolean areItemsTheSame(WatchlistEntry oldItem, WatchlistEntry newItem) {
            Intrinsics.checkNotNullParameter(oldItem, "oldItem");
            Intrinsics.checkNotNullParameter(newItem, "newItem");
            return Intrinsics.areEqual(oldItem.getUrl(), newItem.getUrl());
        }

        @Override
        public boolean areContentsTheSame(WatchlistEntry oldItem, WatchlistEntry newItem) {
            Intrinsics.checkNotNullParameter(oldItem, "oldItem");
            Intrinsics.checkNotNullParameter(newItem, "newItem");
            return oldItem.equals(newItem);
        }
    };

    public WatchlistAdapter(Function1 onPlayClick, Function1 onDeleteClick) {
        super(DIFF_CALLBACK);
        Intrinsics.checkNotNullParameter(onPlayClick, "onPlayClick");
        Intrinsics.checkNotNullParameter(onDeleteClick, "onDeleteClick");
        this.onPlayClick = onPlayClick;
        this.onDeleteClick = onDeleteClick;
    }

    /**
     * Each watchlist_item id must exist in the layout and match the widget type it is cast to, or
     * construction throws.
     */
    public final class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageButton deleteBtn;
        private final TextView subtitle;
        private final ImageView thumbnail;
        private final TextView timestamp;
        private final TextView title;

        public ViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            View findViewById = view.findViewById(com.tortevik.kineflixplayer.R.id.watchlist_item_thumbnail);
            Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
            this.thumbnail = (ImageView) findViewById;
            View findViewById2 = view.findViewById(com.tortevik.kineflixplayer.R.id.watchlist_item_title);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
            this.title = (TextView) findViewById2;
            View findViewById3 = view.findViewById(com.tortevik.kineflixplayer.R.id.watchlist_item_subtitle);
            Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
            this.subtitle = (TextView) findViewById3;
            View findViewById4 = view.findViewById(com.tortevik.kineflixplayer.R.id.watchlist_item_timestamp);
            Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(...)");
            this.timestamp = (TextView) findViewById4;
            View findViewById5 = view.findViewById(com.tortevik.kineflixplayer.R.id.watchlist_item_delete);
            Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(...)");
            this.deleteBtn = (ImageButton) findViewById5;
        }

        public final ImageButton getDeleteBtn() {
            return this.deleteBtn;
        }

        public final TextView getSubtitle() {
            return this.subtitle;
        }

        public final ImageView getThumbnail() {
            return this.thumbnail;
        }

        public final TextView getTimestamp() {
            return this.timestamp;
        }

        public final TextView getTitle() {
            return this.title;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // The row is inflated without attaching it; RecyclerView adds it to the parent itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(com.tortevik.kineflixplayer.R.layout.item_watchlist, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        WatchlistEntry entry = getItem(position);

        // An empty or whitespace-only title is shown as "Untitled Video".
        holder.getTitle().setText(StringsKt.isBlank(entry.getTitle()) ? "Untitled Video" : entry.getTitle());
        // The subtitle is shown exactly as stored, with no fallback for a blank value.
        holder.getSubtitle().setText(entry.getSubtitle());
        // new Date(long) reads the timestamp as milliseconds since the epoch. The formatter
        // renders it in the device's default time zone, and the result is prefixed with "Saved ".
        holder.getTimestamp().setText("Saved " + dateFormat.format(new Date(entry.getTimestamp())));
        // A blank thumbnail URL is replaced by WatchlistEntry.DEFAULT_THUMB before loading.
        String imageUrl = StringsKt.isBlank(entry.getThumbnailUrl()) ? WatchlistEntry.DEFAULT_THUMB :entry.getThumbnailUrl();

        // Gray fills the view while loading and after a failure. Loading into the same ImageView
        // cancels Glide's earlier request for it, so recycled rows do not show a stale thumbnail.
        Glide.with(holder.getThumbnail().getContext())
                .load(imageUrl)
                .placeholder(android.R.color.darker_gray)
                .error(android.R.color.darker_gray)
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerCrop()
                .into(holder.getThumbnail());

        // Both listeners are reset on each bind so they capture the entry currently shown.
        holder.itemView.setOnClickListener((View v) -> onPlayClick.invoke(entry));

        holder.getDeleteBtn().setOnClickListener((View v) -> onDeleteClick.invoke(entry));
    }

    /**
     * Carries no state or methods; the static Companion field is created through the marker-taking
     * constructor with null.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
