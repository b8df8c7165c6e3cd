/*
 * Hides the frame once its fade-out finishes.
 */
package com.tortevik.kineflixplayer.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.FrameLayout

class StateHideAnimationListener(private val frame: FrameLayout) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // INVISIBLE keeps the frame's layout space and leaves alpha at 0.
        frame.visibility = View.INVISIBLE
    }
}
