/*
 * Runs BackgroundDownload against a real local HTTP server and checks the files, events, requests
 * and foreground service that result. The server keeps every exchange, so the checks can read the
 * headers and Range values that were sent. Helpers start downloads, filter the driver's events by
 * downloadId, and compare positions in the driver's single event list to prove ordering. The app
 * is launched when each instance is built, and the server is stopped after each test.
 */
package com.lorridor

import android.app.Notification
import android.os.Looper
import com.facebook.react.bridge.ReadableMap
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundDownloadTest {
  @get:Rule
  val folder = TemporaryFolder()

  /**
   * Launched at construction, so each test begins with MainActivity up and the React host ready
   * before any module call.
   */
  private val driver = AppDriver().also { it.launch() }
  private val server = Server()

  @After
  fun stopServer() = server.close()

  /** Serves byte arrays by name on 127.0.0.1, honouring Range; it can also answer 404, ignore Range or drop a body. */
  class Server : AutoCloseable {
    val files = ConcurrentHashMap<String, ByteArray>()
    // Every exchange is kept, including 404 and 416 answers, so rangesOf counts all requests made
    // for a name.
    val requests = CopyOnWriteArrayList<HttpExchange>()
    /** Names whose body is cut in half at the request of that number (1 for the first). */
    val cutAt = ConcurrentHashMap<String, Int>()
    // When set, the Range header is not read and the whole body goes out with status 200.
    @Volatile var ignoreRange = false
    // The pause after each 32 KiB chunk. Raising it slows a transfer enough for a test to pause or
    // cancel it midway.
    @Volatile var chunkDelayMillis = 5L
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      executor = Executors.newCachedThreadPool()
      createContext("/") { exchange -> exchange.use { serve(it) } }
      start()
    }

    override fun close() = http.stop(0)

    fun url(name: String) = "http://127.0.0.1:${http.address.port}/$name"

    fun rangesOf(name: String) = requests.filter { it.requestURI.path == "/$name" }.map { it.requestHeaders.getFirst("Range") }

    private fun serve(exchange: HttpExchange) {
      requests.add(exchange)
      val name = exchange.requestURI.path.drop(1)
      val body = files[name] ?: return exchange.sendResponseHeaders(404, -1)
      // Only the open-ended form "bytes=N-" is parsed, taking N as the start. With no Range
      // header, or with ignoreRange set, the start is 0.
      val start = exchange.requestHeaders.getFirst("Range")?.takeUnless { ignoreRange }?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
      // A start at or past the end gets 416 with no body, as happens when a partial file is longer
      // than the body served.
      if (start >= body.size) return exchange.sendResponseHeaders(416, -1)
      if (start > 0) exchange.responseHeaders.add("Content-Range", "bytes $start-${body.size - 1}/${body.size}")
      // The declared length is always the full remainder, even when the body will be cut, so a cut
      // transfer ends early against the length it promised. For example, 600,000 bytes from 0
      // declares 600,000.
      exchange.sendResponseHeaders(if (start > 0) 206 else 200, (body.size - start).toLong())
      // The request count already includes this request, since it was added on entry, so a cutAt
      // value of 2 cuts the second request. Sending stops halfway between the start and the end:
      // for 600,000 bytes from 0 that is 300,000, and from 1000 it is 300,500.
      val end = if (cutAt[name] == rangesOf(name).size) (start + body.size) / 2 else body.size
      try {
        for (offset in start until end step 32 * 1024) {
          exchange.responseBody.write(body, offset, minOf(32 * 1024, end - offset))
          exchange.responseBody.flush()
          Thread.sleep(chunkDelayMillis)
        }
      } catch (_: IOException) {
        // The client went away.
      }
    }
  }

  /**
   * Seeding Random with the size makes the content repeatable. The array is also registered on the
   * server under the given name.
   */
  private fun body(name: String, size: Int) = ByteArray(size).also { Random(size.toLong()).nextBytes(it); server.files[name] = it }

  /**
   * Arguments follow startDownload's order: id, URL, destination path, headers, a display name
   * "Video id", a resolution, then null.
   */
  private fun start(id: String, name: String, headers: Map<String, String> = emptyMap()) =
    driver.call("BackgroundDownload", "startDownload", id, server.url(name), File(folder.root, name).path, headers, "Video $id", "720p", null)

  private fun events(name: String, id: String) = driver.events(name).map { it as ReadableMap }.filter { it.getString("downloadId") == id }

  /**
   * True once either outcome has been sent, so waits end on failure as well as on success.
   */
  private fun finished(id: String) = events("downloadComplete", id).isNotEmpty() || events("downloadError", id).isNotEmpty()

  /**
   * An index into the one list holding events of all names, so comparing a first index with a last
   * index shows whether one download's events came before another's.
   */
  private fun firstIndex(name: String, id: String) = driver.events.indexOfFirst { it.first == name && (it.second as ReadableMap).getString("downloadId") == id }

  private fun lastIndex(name: String, id: String) = driver.events.indexOfLast { it.first == name && (it.second as ReadableMap).getString("downloadId") == id }

  @Test
  fun downloadsRunOneAtATimeWithTheirHeadersAndComplete() {
    val first = body("a.mp4", 1_000_000)
    val second = body("b.mp4", 300_000)
    assertEquals("a", start("a", "a.mp4", mapOf("Authorization" to "Bearer t")).value)
    assertEquals("b", start("b", "b.mp4", mapOf("Authorization" to "Bearer t")).value)
    // Starting again with an id that was already started is refused with ALREADY_EXISTS.
    assertEquals("ALREADY_EXISTS", start("a", "a.mp4").errorCode)
    driver.waitFor { finished("a") && finished("b") }

    assertEquals(File(folder.root, "a.mp4").path, events("downloadComplete", "a").single().getString("filePath"))
    assertArrayEquals(first, File(folder.root, "a.mp4").readBytes())
    assertArrayEquals(second, File(folder.root, "b.mp4").readBytes())
    assertTrue(server.requests.all { it.requestHeaders.getFirst("Authorization") == "Bearer t" })
    // With the default limit, a's last completion comes before b's first progress, which shows
    // they ran one after the other.
    assertTrue(lastIndex("downloadComplete", "a") < firstIndex("downloadProgress", "b"))
  }

  @Test
  fun pauseResumeAndCancel() {
    val content = body("v.mp4", 2_000_000)
    server.chunkDelayMillis = 20
    // The listener pauses v at the first progress event that reports received bytes. It does
    // nothing once a downloadPaused event exists.
    driver.host.addEventListener { name, event ->
      if (name == "downloadProgress" && (event as ReadableMap).getInt("bytesDownloaded") > 0 && driver.events("downloadPaused").isEmpty()) {
        driver.host.call("BackgroundDownload", "pauseDownload", org.json.JSONArray(listOf("v")))
      }
    }
    start("v", "v.mp4")
    driver.waitFor { driver.events("downloadPaused").isNotEmpty() }
    val pausedAt = (driver.events("downloadPaused").single() as ReadableMap).getInt("bytesDownloaded")
    assertTrue(pausedAt in 1 until content.size)
    // The file on disk holds exactly the number of bytes reported at the pause.
    assertEquals(pausedAt.toLong(), File(folder.root, "v.mp4").length())
    assertEquals("NOT_FOUND", driver.call("BackgroundDownload", "resumeDownload", "x", "", "", emptyMap<String, String>(), null, null, null).errorCode)

    server.chunkDelayMillis = 5
    driver.call("BackgroundDownload", "resumeDownload", "v", server.url("v.mp4"), File(folder.root, "v.mp4").path, emptyMap<String, String>(), null, null, null)
    assertEquals("NOT_PAUSED", driver.call("BackgroundDownload", "resumeDownload", "v", "", "", emptyMap<String, String>(), null, null, null).errorCode)
    driver.waitFor { finished("v") }
    assertArrayEquals(content, File(folder.root, "v.mp4").readBytes())
    // Resuming sends Range from the paused length, so the bytes already on disk are kept and not
    // fetched again.
    assertTrue("bytes=$pausedAt-" in server.rangesOf("v.mp4"))
    // The 206 answer's Content-Range gives the whole size, not what is left.
    assertEquals(content.size, events("downloadProgress", "v").last().getInt("totalBytes"))

    server.chunkDelayMillis = 50
    // Registers new content under v.mp4 and downloads it as id c to the same path. The slower
    // chunks leave time to cancel it.
    start("c", "v.mp4".also { body(it, 2_000_000) })
    driver.waitFor { File(folder.root, "v.mp4").length() > 0 }
    driver.call("BackgroundDownload", "cancelDownload", "c")
    // Once cancelDownload has returned, the partial file is gone, and a second cancel of the same
    // id finds nothing.
    assertFalse(File(folder.root, "v.mp4").exists())
    assertEquals("NOT_FOUND", driver.call("BackgroundDownload", "cancelDownload", "c").errorCode)
  }

  @Test
  fun twoRunAtOnceWhenAllowed() {
    server.chunkDelayMillis = 20
    body("a.mp4", 1_000_000)
    body("b.mp4", 1_000_000)
    // A limit of 2 lets a and b run together, which shows as b's first progress coming before a's
    // last completion.
    driver.call("BackgroundDownload", "setMaxConcurrentDownloads", 2)
    start("a", "a.mp4")
    start("b", "b.mp4")
    driver.waitFor { finished("a") && finished("b") }
    assertTrue(firstIndex("downloadProgress", "b") < lastIndex("downloadComplete", "a"))
  }

  @Test
  fun serverAnswersAreHandled() {
    // 404: no retry, an error from the setup.
    start("missing", "missing.mp4")
    driver.waitFor { finished("missing") }
    assertEquals("setup", events("downloadError", "missing").single().getString("phase"))

    // A partial file the server cannot resume (416) restarts from byte 0.
    val big = body("big.mp4", 500_000)
    // The local file holds 600,000 bytes, more than the 500,000 served, so the ranged request gets
    // 416.
    File(folder.root, "big.mp4").writeBytes(ByteArray(600_000))
    start("big", "big.mp4")
    driver.waitFor { finished("big") }
    assertArrayEquals(big, File(folder.root, "big.mp4").readBytes())

    // A 200 answer to a ranged request rewrites the file instead of appending.
    server.ignoreRange = true
    val whole = body("whole.mp4", 400_000)
    // The first 1000 bytes are already on disk. The server ignores Range and answers 200 with all
    // 400,000 bytes, and the result must equal the body with no 1000 extra bytes.
    File(folder.root, "whole.mp4").writeBytes(whole.copyOf(1000))
    start("whole", "whole.mp4")
    driver.waitFor { finished("whole") }
    assertArrayEquals(whole, File(folder.root, "whole.mp4").readBytes())

    // A body cut short is retried from the partial file (the first request only learns the size).
    server.ignoreRange = false
    val cut = body("cut.mp4", 600_000)
    // The first request only learns the size, so the second request, from 0, is cut at (0 +
    // 600,000) / 2 = 300,000. The retry then asks for "bytes=300000-", which is why its Range
    // starts with "bytes=3".
    server.cutAt["cut.mp4"] = 2
    start("cut", "cut.mp4")
    driver.waitFor { finished("cut") }
    assertArrayEquals(cut, File(folder.root, "cut.mp4").readBytes())
    assertTrue(server.rangesOf("cut.mp4").last()!!.startsWith("bytes=3"))
  }

  @Test
  fun theForegroundServiceShowsProgressAndStopsAfterTheLastDownload() {
    body("a.mp4", 3_000_000)
    server.chunkDelayMillis = 20
    start("a", "a.mp4")
    driver.waitFor { events("downloadProgress", "a").any { it.getInt("bytesDownloaded") > 0 } && DownloadForegroundService::class.java in driver.services }
    driver.waitFor(10_000) { notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0 }
    val shown = notification()
    // The foreground notification uses id 1001 on the beta_downloads channel, with a percent bar
    // out of 100.
    assertEquals(1001, shadowOf(service()).lastForegroundNotificationId)
    assertEquals("beta_downloads", shown.channelId)
    assertEquals("1 جاري التحميل", shown.extras.getString(Notification.EXTRA_TEXT))
    assertEquals(100, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX))

    // The download thread posts the delayed stop after the completion notice, so wait for that.
    driver.waitFor { finished("a") && notification().extras.getString(Notification.EXTRA_TITLE) == "اكتمل التحميل" }
    // Four more seconds of looper time after completion still leave the service running. Each
    // later try advances one more second until the service is gone.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
    driver.settle()
    assertTrue(DownloadForegroundService::class.java in driver.services)
    driver.waitFor(10_000) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
      DownloadForegroundService::class.java !in driver.services
    }
  }

  private fun service() = driver.services.getValue(DownloadForegroundService::class.java).get()

  private fun notification() = shadowOf(service()).lastForegroundNotification

  @Test
  fun theNotificationShowsPercentElseBytesElseAnIndeterminateBar() {
    // Starts the service directly with a title, a text and the given progress values, then reads
    // the maximum, the progress and the indeterminate flag from the foreground notification.
    fun shown(progress: Int?, bytesCurrent: Long?, bytesTotal: Long?): Triple<Int, Int, Boolean> {
      DownloadForegroundService.startService(driver.app, "t", "s", progress, bytesCurrent, bytesTotal)
      driver.settle()
      val extras = notification().extras
      return Triple(extras.getInt(Notification.EXTRA_PROGRESS_MAX), extras.getInt(Notification.EXTRA_PROGRESS), extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
    }
    // A percent within range takes priority over bytes: maximum 100, progress 40.
    assertEquals(Triple(100, 40, false), shown(40, 10, 20))
    // A percent of 140 is not used. Bytes 10 of 20 show as maximum 20, progress 10. With current
    // bytes above the total, or with nothing given, the bar is indeterminate with both values at
    // 0.
    assertEquals(Triple(20, 10, false), shown(140, 10, 20))
    assertEquals(Triple(0, 0, true), shown(null, 30, 20))
    assertEquals(Triple(0, 0, true), shown(null, null, null))
  }
}
