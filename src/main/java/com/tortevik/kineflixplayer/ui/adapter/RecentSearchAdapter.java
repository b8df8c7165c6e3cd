/*
 * Shows recent search entries as rows of item_recent_search, each with a title, the entry's URL, a
 * thumbnail loaded by Glide and a delete button. The ListAdapter uses DIFF_CALLBACK to match old
 * and new entries by URL when a new list is submitted. onCreateViewHolder inflates the row and the
 * ViewHolder caches its four child views. onBindViewHolder fills those views and attaches click
 * handlers on every bind. A tap on the row passes the entry to onItemClick, and a tap on the
 * delete button passes it to onDeleteClick.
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
import com.tortevik.kineflixplayer.model.RecentSearchEntry;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class RecentSearchAdapter extends ListAdapter<RecentSearchEntry, RecentSearchAdapter.ViewHolder> {

    public static final Companion Companion = new Companion(null);

    // callbacks
    private final Function1 onItemClick;
    /**
     * Receives the entry whose delete button was tapped; removing it from the list is left to the
     * caller, who must submit a new list.
     */
    private final Function1 onDeleteClick;

    /**
     * Entries count as the same row when their URLs are equal, so an entry whose title or
     * thumbnail changes is rebound in place. Any difference that RecentSearchEntry.equals detects
     * marks the contents as changed.
     */
    private static final DiffUtil.ItemCallback<RecentSearchEntry> DIFF_CALLBACK = new DiffUtil.ItemCallback<RecentSearchEntry>() {
        @Override
        public boolean areItemsTheSame(RecentSearchEntry oldItem, RecentSearchEntry newItem) {
            Intrinsics.checkNotNullParameter(oldItem, "oldItem");
            Intrinsics.checkNotNullParameter(newItem, "newItem");
            return Intrinsics.areEqual(oldItem.getUrl(), newItem.getUrl());
        }

        @Override
        public boolean areContentsTheSame(RecentSearchEntry oldItem, RecentSearchEntry newItem) {
            Intrinsics.checkNotNullParameter(oldItem, "oldItem");
            Intrinsics.checkNotNullParameter(newItem, "newItem");
            return oldItem.equals(newItem);
        }
    };

    public RecentSearchAdapter(Function1 onItemClick, Function1 onDeleteClick) {
        super(DIFF_CALLBACK);
        Intrinsics.checkNotNullParameter(onItemClick, "onItemClick");
        Intrinsics.checkNotNullParameter(onDeleteClick, "onDeleteClick");
        this.onItemClick = onItemClick;
        this.onDeleteClick = onDeleteClick;
    }

    /**
     * Each id must exist in item_recent_search and match the widget type it is cast to, or
     * construction fails.
     */
    public final class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageButton deleteBtn;
        private final ImageView thumbnail;
        private final TextView title;
        private final TextView urlText;

        public ViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            View findViewById = view.findViewById(com.tortevik.kineflixplayer.R.id.item_thumbnail);
            Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
            this.thumbnail = (ImageView) findViewById;
            View findViewById2 = view.findViewById(com.tortevik.kineflixplayer.R.id.item_title);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
            this.title = (TextView) findViewById2;
            View findViewById3 = view.findViewById(com.tortevik.kineflixplayer.R.id.item_url);
            Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
            this.urlText = (TextView) findViewById3;
            View findViewById4 = view.findViewById(com.tortevik.kineflixplayer.R.id.item_delete);
            Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(...)");
            this.deleteBtn = (ImageButton) findViewById4;
        }

        public final ImageButton getDeleteBtn() {
            return this.deleteBtn;
        }

        public final ImageView getThumbnail() {
            return this.thumbnail;
        }

        public final TextView getTitle() {
            return this.title;
        }

        public final TextView getUrlText() {
            return this.urlText;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because RecyclerView attaches the row itself; the parent only
        // supplies layout params.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(com.tortevik.kineflixplayer.R.layout.item_recent_search, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        RecentSearchEntry entry = getItem(position);

        // isBlank is true for an empty or whitespace-only title, so a title of "   " is shown as
        // "Untitled Video".
        holder.getTitle().setText(StringsKt.isBlank(entry.getTitle()) ? "Untitled Video" : entry.getTitle());
        holder.getUrlText().setText(entry.getUrl());
        // A blank thumbnail URL falls back to the RecentSearchEntry.DEFAULT_THUMB constant, so
        // Glide always gets a non-blank address.
        String imageUrl = StringsKt.isBlank(entry.getThumbnailUrl()) ? RecentSearchEntry.DEFAULT_THUMB :entry.getThumbnailUrl();

        // The same gray colour shows while loading and on failure, so a broken thumbnail looks
        // like an empty one. Loading into an ImageView makes Glide cancel that view's earlier
        // request, so a recycled row does not end up with the previous entry's image. centerCrop
        // fills the view and trims the overflow.
        Glide.with(holder.getThumbnail().getContext())
                .load(imageUrl)
                .placeholder(android.R.color.darker_gray)
                .error(android.R.color.darker_gray)
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerCrop()
                .into(holder.getThumbnail());

        // The listener is replaced on every bind so that it captures the entry now shown, not the
        // one the recycled holder last displayed.
        holder.itemView.setOnClickListener((View v) -> onItemClick.invoke(entry));

        holder.getDeleteBtn().setOnClickListener((View v) -> onDeleteClick.invoke(entry));
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
