package com.lorridor

import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import com.brentvatne.common.api.Source
import com.brentvatne.exoplayer.RNVExoplayerPlugin
import com.brentvatne.react.ReactNativeVideoManager

/**
 * Player plugin for encrypted video. Encrypted video is a .encrypted file, so claim
 * exactly those and leave everything else to the player's default factory. The
 * factory hands back a fresh source each time it is asked.
 */
class EncryptedVideoHandler : RNVExoplayerPlugin {
    override fun onInstanceCreated(
        id: String,
        player: ExoPlayer,
    ) {
    }

    override fun overrideMediaDataSourceFactory(
        source: Source,
        mediaDataSourceFactory: DataSource.Factory,
    ): DataSource.Factory? {
        if (!isEncryptedFile(source)) return null
        return DataSource.Factory { createEncryptedDataSource() }
    }

    override fun shouldDisableCache(source: Source): Boolean = isEncryptedFile(source)

    override fun onInstanceRemoved(
        id: String,
        player: ExoPlayer,
    ) {
    }

    private fun isEncryptedFile(source: Source): Boolean {
        val uri = source.uri ?: return false
        return uri.scheme == "file" && uri.path?.endsWith(".encrypted") == true
    }

    private fun createEncryptedDataSource(): DataSource = EncryptedVideoDataSource()

    companion object {
        private val INSTANCE = EncryptedVideoHandler()
    
        fun register() {
            ReactNativeVideoManager.getInstance().registerPlugin(INSTANCE)
        }
    }
}
