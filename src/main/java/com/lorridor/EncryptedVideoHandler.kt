package com.lorridor

import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import com.brentvatne.exoplayer.C_2
import o3.i_2
import r3.c_2

/**
 * Player plugin for encrypted video. Encrypted video is a .encrypted file, so claim
 * exactly those and leave everything else to the player's default factory. The
 * factory hands back a fresh source each time it is asked.
 */
class EncryptedVideoHandler : C_2 {
    override fun b(
        id: String,
        player: ExoPlayer,
    ) {
    }

    override fun h(
        source: i_2,
        mediaDataSourceFactory: DataSource.Factory,
    ): DataSource.Factory? {
        if (!isEncryptedFile(source)) return null
        return DataSource.Factory { createEncryptedDataSource() }
    }

    override fun i(source: i_2): Boolean = isEncryptedFile(source)

    override fun j(
        id: String,
        player: ExoPlayer,
    ) {
    }

    private fun isEncryptedFile(source: i_2): Boolean {
        val uri = source.p() ?: return false
        return uri.scheme == "file" && uri.path?.endsWith(".encrypted") == true
    }

    private fun createEncryptedDataSource(): DataSource = VideoTransferDataSource()

    companion object {
        private val INSTANCE = EncryptedVideoHandler()
    
        fun register() {
            c_2.d.a().n(INSTANCE)
        }
    }
}
