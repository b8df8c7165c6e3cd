// Stand-in for Glide's R8-named view animation factory
package com.bumptech.glide.request.transition

interface b_2 { fun q(context: android.content.Context): android.view.animation.Animation }
