// Stand-in for Glide's view animation factory, which Glide keeps package-private
package com.bumptech.glide.request.transition

interface ViewTransitionAnimationFactory { fun build(context: android.content.Context): android.view.animation.Animation }
