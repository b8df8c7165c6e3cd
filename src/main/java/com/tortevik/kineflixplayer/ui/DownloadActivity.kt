/*
 * Shows the download list with an Active and a Completed tab, and keeps it in step with
 * AppDownloadManager.tasks. onCreate binds the views, wires the buttons and bottom navigation,
 * builds the adapter, then starts a coroutine that calls refreshUI on every task-list emission.
 * refreshUI splits the tasks by status, gives the adapter the list for the current tab and updates
 * the count texts. switchTab flips showCompleted and redraws from the flow's current value, and
 * the companion functions carry out back, clear, tab, cancel and retry actions.
 */
package com.tortevik.kineflixplayer.ui

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.tortevik.kineflixplayer.MainActivity
import com.tortevik.kineflixplayer.R
import com.tortevik.kineflixplayer.download.AppDownloadManager
import com.tortevik.kineflixplayer.download.DownloadStatus
import com.tortevik.kineflixplayer.download.DownloadTask
import com.tortevik.kineflixplayer.ui.adapter.DownloadAdapter
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class DownloadActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyState: View
    private lateinit var activeCountText: TextView
    private lateinit var clearBtn: TextView
    private lateinit var backBtn: ImageButton
    private lateinit var tabActive: TextView
    private lateinit var tabCompleted: TextView
    private lateinit var bottomNav: BottomNavigationView

    private lateinit var adapter: DownloadAdapter
    /**
     * Picks the list refreshUI shows: false shows the Active tab, which is the default on start,
     * and only switchTab changes it.
     */
    private var showCompleted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download)

        // The order matters: refreshUI uses the adapter and the bound views, so observing before
        // these two calls would touch uninitialized lateinit fields and throw.
        initViews()
        setupRecycler()
        observeDownloads()
    }

    private fun initViews() {
        recyclerView    = findViewById(R.id.dl_recycler)
        emptyState      = findViewById(R.id.dl_empty_state)
        activeCountText = findViewById(R.id.dl_active_count)
        clearBtn        = findViewById(R.id.dl_clear_btn)
        backBtn         = findViewById(R.id.dl_back_btn)
        tabActive       = findViewById(R.id.tab_active)
        tabCompleted    = findViewById(R.id.tab_completed)
        bottomNav       = findViewById(R.id.bottom_nav)

        // This runs before the listener below is attached, so marking Downloads as selected does
        // not trigger navigation.
        bottomNav.selectedItemId = R.id.downloads

        // Each control gets its own DownloadClickListener, built from this activity and a distinct
        // code from 0 to 3.
        backBtn.setOnClickListener(DownloadClickListener(this, 0))
        clearBtn.setOnClickListener(DownloadClickListener(this, 1))
        tabActive.setOnClickListener(DownloadClickListener(this, 2))
        tabCompleted.setOnClickListener(DownloadClickListener(this, 3))

        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.home      -> { navigateTo(MainActivity::class.java); true }
                R.id.watchlist -> { navigateTo(WatchlistActivity::class.java); true }
                R.id.Premium   -> { navigateTo(PremiumActivity::class.java); true }
                // Downloads is the current screen, so it is consumed without navigating.
                R.id.downloads -> true
                else           -> false
            }
        }
    }

    private fun navigateTo(cls: Class<*>) {
        // REORDER_TO_FRONT brings an existing instance of the target forward instead of stacking a
        // new one, and finish() then drops this screen, so switching tabs does not build up a back
        // stack.
        startActivity(Intent(this, cls).apply { addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) })
        @Suppress("DEPRECATION")
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    private fun setupRecycler() {
        // The two item actions are DownloadTaskAction objects on this activity, with codes 0 and
        // 1.
        adapter = DownloadAdapter(DownloadTaskAction(this, 0), DownloadTaskAction(this, 1))
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun observeDownloads() {
        lifecycleScope.launch {
            // The coroutine runs in lifecycleScope, so it stops when the activity is destroyed,
            // and every emission rebuilds the whole screen state.
            AppDownloadManager.tasks.collectLatest { tasks ->
                refreshUI(tasks)
            }
        }
    }

    /**
     * The Active list also holds CANCELLED and FAILED tasks, so they stay visible there and can be
     * retried. Example: one DOWNLOADING, one PAUSED, one FAILED and two COMPLETED tasks give 3
     * rows on Active, the labels "Active (3)" and "Completed (2)" in their string formats, and the
     * one-active header.
     */
    fun refreshUI(tasks: List<DownloadTask>) {
        val activeTasks = tasks.filter {
            it.status == DownloadStatus.QUEUED ||
            it.status == DownloadStatus.DOWNLOADING ||
            it.status == DownloadStatus.PAUSED ||
            it.status == DownloadStatus.CANCELLED ||
            it.status == DownloadStatus.FAILED
        }
        val completedTasks = tasks.filter { it.status == DownloadStatus.COMPLETED }
        val shown = if (showCompleted) completedTasks else activeTasks

        adapter.submitList(shown)
        // Exactly one of the empty state and the list is visible, so an empty tab shows the
        // placeholder instead of a blank list.
        emptyState.isVisible = shown.isEmpty()
        recyclerView.isVisible = shown.isNotEmpty()

        // Only queued and downloading tasks count as in progress, so paused, cancelled and failed
        // tasks raise the tab count but not this header.
        val activeCount = activeTasks.count {
            it.status == DownloadStatus.QUEUED || it.status == DownloadStatus.DOWNLOADING
        }
        // Zero and one use their own fixed strings. Counts of two or more go into a format
        // argument.
        activeCountText.text = when (activeCount) {
            0 -> getString(R.string.downloads_none_active)
            1 -> getString(R.string.downloads_one_active)
            else -> getString(R.string.downloads_many_active, activeCount)
        }

        // The plain label is shown when a list is empty, and the counted label otherwise.
        tabActive.text = if (activeTasks.isEmpty()) getString(R.string.tab_active)
        else getString(R.string.tab_active_count, activeTasks.size)
        tabCompleted.text = if (completedTasks.isEmpty()) getString(R.string.tab_completed)
        else getString(R.string.tab_completed_count, completedTasks.size)
    }

    private fun switchTab(completed: Boolean) {
        showCompleted = completed
        // Reads the flow's current value so the new tab fills at once, without waiting for the
        // next emission.
        refreshUI(AppDownloadManager.tasks.value)

        tabActive.setTextColor(getColor(if (!completed) R.color.brand_on_primary else R.color.gray_1))
        tabActive.setBackgroundResource(if (!completed) R.drawable.tab_active_bg else R.drawable.tab_inactive_bg)
        tabCompleted.setTextColor(getColor(if (completed) R.color.brand_on_primary else R.color.gray_1))
        tabCompleted.setBackgroundResource(if (completed) R.drawable.tab_active_bg else R.drawable.tab_inactive_bg)
    }

    companion object {
        /**
         * These helpers take the activity explicitly, and the View argument is ignored.
         */
        @JvmStatic fun onBackClicked(a: DownloadActivity, v: View?) = a.finish()
        @JvmStatic fun onClearClicked(a: DownloadActivity, v: View?) {
            AppDownloadManager.removeCompleted()
            // The toast is shown even when there was nothing completed to remove.
            Toast.makeText(a, a.getString(R.string.downloads_cleared), Toast.LENGTH_SHORT).show()
        }
        @JvmStatic fun switchToActiveTab(a: DownloadActivity, v: View?) = a.switchTab(completed = false)
        @JvmStatic fun switchToCompletedTab(a: DownloadActivity, v: View?) = a.switchTab(completed = true)
        @JvmStatic fun cancelTask(a: DownloadActivity, task: DownloadTask) {
            AppDownloadManager.cancel(task.id)
            Toast.makeText(a, a.getString(R.string.downloads_cancelled, task.title), Toast.LENGTH_SHORT).show()
        }
        @JvmStatic fun retryTask(a: DownloadActivity, task: DownloadTask) {
            // Unlike cancel, retry also gets the activity as a Context.
            AppDownloadManager.retry(a, task.id)
            Toast.makeText(a, a.getString(R.string.downloads_retrying, task.title), Toast.LENGTH_SHORT).show()
        }
    }
}
