/*
 * When the current animation ends, fades the frame out over 350 ms and then hides it.
 */
package com.tortevik.kineflixplayer.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.widget.FrameLayout

class StateFadeAnimationListener(private val frame: FrameLayout) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // Scale returns to 1 as the frame fades, so a later show starts at normal size.
        frame.animate()
            .alpha(0f).scaleX(1f).scaleY(1f)
            .setDuration(350L)
            .setListener(StateHideAnimationListener(frame))
            .start()
    }
}
