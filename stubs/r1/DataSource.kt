// Stand-in for the video player's data-source API, under the names the code gives: g_2 a data source
// (a(spec) opens, read, n() its Uri, close) and g_2.a_2 its factory; b_2 the base data source whose
// r/s/p/q report a transfer's start, open, bytes and end to its listeners; h_2 a data-source error
// with a reason code; k_2 a data spec (a the Uri, g the position, h the length or -1).
package r1

import android.net.Uri
import java.io.IOException

interface g_2 {
  fun a(dataSpec: k_2): Long

  fun read(buffer: ByteArray, offset: Int, length: Int): Int

  fun n(): Uri?

  fun close()

  fun interface a_2 {
    fun a(): g_2
  }
}

/** No transfer listener is added here, so the reports reach no one. */
abstract class b_2(isNetwork: Boolean) : g_2 {
  protected fun r(dataSpec: k_2) {}

  protected fun s(dataSpec: k_2) {}

  protected fun p(bytes: Int) {}

  protected fun q() {}
}

class h_2 : IOException {
  val reason: Int

  constructor(reason: Int) : super() {
    this.reason = reason
  }

  constructor(cause: Throwable, reason: Int) : super(cause) {
    this.reason = reason
  }
}

class k_2(val a: Uri, val g: Long, val h: Long)
