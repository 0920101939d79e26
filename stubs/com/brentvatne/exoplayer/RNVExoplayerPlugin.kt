// Stand-in for the video player's plug-in type: onInstanceCreated(id, player) when a player is
// made, onInstanceRemoved(id, player) when it goes, overrideMediaDataSourceFactory(source, factory)
// a data-source factory of the plug-in's for a source (null leaves the player's own),
// shouldDisableCache(source) whether to skip the cache.
package com.brentvatne.exoplayer

import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import com.brentvatne.common.api.Source

interface RNVExoplayerPlugin {
  fun onInstanceCreated(id: String, player: ExoPlayer)

  fun overrideMediaDataSourceFactory(source: Source, mediaDataSourceFactory: DataSource.Factory): DataSource.Factory?

  fun shouldDisableCache(source: Source): Boolean

  fun onInstanceRemoved(id: String, player: ExoPlayer)
}
