// Stand-in for the video player's source, under the name the code gives: p() is its Uri.
package o3

import android.net.Uri

class i_2(private val uri: Uri?) {
  fun p(): Uri? = uri
}
