// Stand-in for the video player's source: uri is its Uri.
package com.brentvatne.common.api

import android.net.Uri

class Source(val uri: Uri?)
