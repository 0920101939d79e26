// Stand-in for the video player's plug-in type, under the name the code gives: b(id, player) when a
// player is made, j(id, player) when it goes, h(source, factory) a data-source factory of the
// plug-in's for a source (null leaves the player's own), i(source) whether to skip the cache.
package com.brentvatne.exoplayer

import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import o3.i_2

interface C_2 {
  fun b(id: String, player: ExoPlayer)

  fun h(source: i_2, mediaDataSourceFactory: DataSource.Factory): DataSource.Factory?

  fun i(source: i_2): Boolean

  fun j(id: String, player: ExoPlayer)
}
