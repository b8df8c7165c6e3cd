// Stand-in for an R8-named Glide cache callback (a marker)
package com.bumptech.glide.load.engine.cache

interface h_2
