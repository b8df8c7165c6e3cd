/*
 * Shows download tasks as rows of the item_download layout, each with a title, a progress bar, a
 * short status code, a size or progress line, a speed line and one action button. The ListAdapter
 * uses DIFF_CALLBACK to work out which rows changed when a new task list is submitted.
 * onCreateViewHolder inflates a row, and its ViewHolder looks up the six child views once.
 * onBindViewHolder fills those views from the task at a position each time the row is bound. The
 * button sends the bound task to onCancelClick while it is queued or downloading, to onRetryClick
 * once it has failed or been cancelled, and is hidden for every other status.
 */
package com.tortevik.kineflixplayer.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.tortevik.kineflixplayer.download.DownloadStatus;
import com.tortevik.kineflixplayer.download.DownloadTask;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class DownloadAdapter extends ListAdapter<DownloadTask, DownloadAdapter.ViewHolder> {

    public static final Companion Companion = new Companion(null);

    /**
     * Called with the DownloadTask of the row whose button was pressed while that task was QUEUED
     * or DOWNLOADING; whatever it returns is ignored.
     */
    private final Function1 onCancelClick;
    /**
     * Called with the row's DownloadTask when the button is pressed while the task is FAILED or
     * CANCELLED.
     */
    private final Function1 onRetryClick;

    /**
     * Rows are matched by task id, so a task whose progress moves from 41 to 42 keeps its row and
     * is only rebound, not removed and re-inserted. Any difference that DownloadTask.equals
     * detects counts as a content change and triggers that rebind.
     */
    private static final DiffUtil.ItemCallback<DownloadTask> DIFF_CALLBACK = new DiffUtil.ItemCallback<DownloadTask>() {
        @Override
        public boolean areItemsTheSame(DownloadTask oldItem, DownloadTask newItem) {
            Intrinsics.checkNotNullParameter(oldItem, "oldItem");
            Intrinsics.checkNotNullParameter(newItem, "newItem");
            // Intrinsics.areEqual compares with equals but treats two null ids as equal instead of
            // throwing.
            return Intrinsics.areEqual(oldItem.getId(), newItem.getId());
        }

        @Override
        public boolean areContentsTheSame(DownloadTask oldItem, DownloadTask newItem) {
            Intrinsics.checkNotNullParameter(oldItem, "oldItem");
            Intrinsics.checkNotNullParameter(newItem, "newItem");
            return oldItem.equals(newItem);
        }
    };

    /**
     * Both callbacks are required; checkNotNullParameter throws at construction if either is null.
     */
    public DownloadAdapter(Function1 onCancelClick, Function1 onRetryClick) {
        super(DIFF_CALLBACK);
        Intrinsics.checkNotNullParameter(onCancelClick, "onCancelClick");
        Intrinsics.checkNotNullParameter(onRetryClick, "onRetryClick");
        this.onCancelClick = onCancelClick;
        this.onRetryClick = onRetryClick;
    }

    /**
     * Holds the row's child views so binding does not search the view tree again. Each id must
     * exist in item_download, or checkNotNullExpressionValue throws, and must be the widget type
     * it is cast to.
     */
    public final class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageButton cancelBtn;
        private final ProgressBar progressBar;
        private final TextView sizeText;
        private final TextView speedText;
        private final TextView statusIcon;
        private final TextView title;

        public ViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            View findViewById = view.findViewById(com.tortevik.kineflixplayer.R.id.dl_status_icon);
            Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
            this.statusIcon = (TextView) findViewById;
            View findViewById2 = view.findViewById(com.tortevik.kineflixplayer.R.id.dl_title);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
            this.title = (TextView) findViewById2;
            View findViewById3 = view.findViewById(com.tortevik.kineflixplayer.R.id.dl_progress);
            Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
            this.progressBar = (ProgressBar) findViewById3;
            View findViewById4 = view.findViewById(com.tortevik.kineflixplayer.R.id.dl_size);
            Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(...)");
            this.sizeText = (TextView) findViewById4;
            View findViewById5 = view.findViewById(com.tortevik.kineflixplayer.R.id.dl_speed);
            Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(...)");
            this.speedText = (TextView) findViewById5;
            View findViewById6 = view.findViewById(com.tortevik.kineflixplayer.R.id.dl_cancel_btn);
            Intrinsics.checkNotNullExpressionValue(findViewById6, "findViewById(...)");
            this.cancelBtn = (ImageButton) findViewById6;
        }

        public final ImageButton getCancelBtn() {
            return this.cancelBtn;
        }

        public final ProgressBar getProgressBar() {
            return this.progressBar;
        }

        public final TextView getSizeText() {
            return this.sizeText;
        }

        public final TextView getSpeedText() {
            return this.speedText;
        }

        public final TextView getStatusIcon() {
            return this.statusIcon;
        }

        public final TextView getTitle() {
            return this.title;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // Passing parent with attachToRoot false gives the row the parent's layout params while
        // leaving it to RecyclerView to attach the row.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(com.tortevik.kineflixplayer.R.layout.item_download, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String sizeLabel;
        String speedLabel;
        Intrinsics.checkNotNullParameter(holder, "holder");
        // getItem reads from the list most recently submitted to the ListAdapter.
        DownloadTask task = getItem(position);

        holder.getTitle().setText(task.getTitle());
        // The same progress number is printed with a percent sign in the size line below.
        holder.getProgressBar().setProgress(task.getProgress());
// Status icon
        holder.getStatusIcon().setText(
                task.getStatus() == DownloadStatus.QUEUED      ? "..." :
                        task.getStatus() == DownloadStatus.DOWNLOADING ? "DL"  :
                                task.getStatus() == DownloadStatus.PAUSED      ? "II"  :
                                        task.getStatus() == DownloadStatus.COMPLETED   ? "OK"  :
                                                task.getStatus() == DownloadStatus.FAILED      ? "ER"  :
                                                        task.getStatus() == DownloadStatus.CANCELLED   ? "X"   : "..."
        );
// Size / progress text
        TextView sizeText = holder.getSizeText();
        // A switch on the enum throws if the status is null, while the ternary above falls back to
        // "..." in that case. PAUSED has no case here, so a paused task gets an empty size line.
        switch (task.getStatus()) {
            case QUEUED:
                sizeLabel = "Queued...";
                break;
            case DOWNLOADING:
                // With progress 42 and a known size (totalBytes > 0), this shows "42%  •  "
                // followed by the display size. With totalBytes of 0 or less, it shows only "42%".
                sizeLabel = task.getTotalBytes() > 0 ? (task.getProgress() + "%  •  " + task.getDisplaySize()) : (task.getProgress() + "%");
                break;
            case COMPLETED:
                sizeLabel = task.getDisplaySize();
                break;
            case FAILED:
                // The error message goes through StringsKt.take with 40 so it fits the single
                // size line.
                sizeLabel = StringsKt.take(task.getErrorMessage(), 40);
                break;
            case CANCELLED:
                sizeLabel = "Cancelled";
                break;
            default:
                sizeLabel = "";
                break;
        }
        sizeText.setText(sizeLabel);
// Speed
        TextView speedText = holder.getSpeedText();
        // Speed appears only while downloading at a positive rate. Every other case writes an
        // empty string, so a recycled row never keeps an old speed.
        if (task.getStatus() == DownloadStatus.DOWNLOADING && task.getSpeedBps() > 0) {
            speedLabel = task.getDisplaySpeed();
        } else {
            speedLabel = "";
        }
        speedText.setText(speedLabel);
// Cancel / retry button
        switch (task.getStatus()) {
            // Each branch sets the icon, the visibility and the listener, because a recycled
            // holder still carries those values from its previous task.
            case QUEUED:
            case DOWNLOADING:
                holder.getCancelBtn().setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
                holder.getCancelBtn().setVisibility(View.VISIBLE);
                // The lambda captures this bind's task. Rebinding replaces the listener, so a
                // click always reports the task currently shown.
                holder.getCancelBtn().setOnClickListener((View v) -> onCancelClick.invoke(task));
                break;
            case FAILED:
            case CANCELLED:
                holder.getCancelBtn().setImageResource(android.R.drawable.ic_media_play);
                holder.getCancelBtn().setVisibility(View.VISIBLE);
                holder.getCancelBtn().setOnClickListener((View v) -> onRetryClick.invoke(task));
                break;
            default:
                // INVISIBLE keeps the button's space in the layout, so completed and paused rows
                // line up with the others.
                holder.getCancelBtn().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Has no fields or methods. The marker-taking constructor only delegates to the private one,
     * and the static Companion field is built through it with null.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
