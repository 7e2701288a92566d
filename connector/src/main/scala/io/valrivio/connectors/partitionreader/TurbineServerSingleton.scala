package io.valrivio.connectors.partitionreader

import com.clickhouse.client.config.ClickHouseClientOption
import com.clickhouse.config.ClickHouseOption
import com.clickhouse.data.{ClickHouseCompression, ClickHouseFormat}
import org.apache.spark.internal.Logging
import com.google.common.io.ByteStreams
import org.apache.hc.client5.http.classic.methods.HttpGet
import org.apache.hc.client5.http.config.{ConnectionConfig, RequestConfig}
import org.apache.hc.client5.http.impl.classic.{CloseableHttpClient, HttpClients}
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder
import org.apache.hc.core5.http.ClassicHttpResponse
import org.apache.hc.core5.http.io.HttpClientResponseHandler
import org.apache.hc.core5.http.io.entity.EntityUtils
import org.apache.hc.core5.net.URIBuilder
import org.apache.hc.core5.util.Timeout

import java.io._
import java.net.URI
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.attribute.PosixFilePermissions
import java.nio.file.{Files, StandardCopyOption}
import java.util.Locale
import java.util.zip.GZIPInputStream
import scala.collection.mutable
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try, Using}

import io.valrivio.connectors.{HdxAuthMode, HdxClusterConfig, HdxConnectionInfo}

/**
 * Holds at most one engine per JVM, and every change to it happens under this object's monitor.
 */
object TurbineServerSingleton extends Logging {
  @volatile
  private[this] var serverInstance: Option[TurbineServer] = None

  val TurbineServerHost = "localhost"
  val TurbineServerPort = 8123

  /**
   * 30000 ms, that is 30 s.
   */
  val ConnectionTimeoutDefault = 30000
  /**
   * 6 * 60 * 60 * 1000 = 21,600,000 ms, that is 6 hours.
   */
  val SocketTimeoutDefault = 6 * 60 * 60 * 1000

  // The bundled engine binary plus its cache need room in the temp dir; fail with an actionable
  // message when the temp volume is too small.
  val MinFreeTempBytes = 1024L * 1024 * 1024
  // How long the task blocks for the engine to finish loading before starting this query.
  val StartupTimeoutDefault = 60 * 1000
  val StartupPollMs = 100L
  /**
   * A probe that hangs gives up after 2 s, so it can't use up the whole startup window.
   */
  val StartupPollTimeoutMs = 2000
  private val StderrTailLines = 20
  // Files holding secrets (the engine config, the API token) are owner-only.
  private val OwnerOnly = PosixFilePermissions.fromString("rw-------")

  def getInstance(info: HdxClusterConfig): TurbineServer = {
    this.synchronized {
      serverInstance match {
        // Keep the current instance if the cluster config our caller wants is the same as the
        // cluster config the current instance was initialized with.
        case Some(instance) if instance.isRunning && (instance.getClusterConfig == info) =>
          // Same config, but the instance may still be starting up (another task may have started it): block
          // until it's ready so the caller's query happens after the load.
          instance.awaitReady()
          instance
        // Any running engine with another config is stopped first, since the new one binds the
        // same port 8123.
        case _ =>
          serverInstance.foreach(_.stop())
          serverInstance = None

          val instance = new TurbineServer(info)
          serverInstance = Some(instance)
          instance.awaitReady()
          instance
      }
    }
  }

  def getExistingInstance: TurbineServer = {
    this.synchronized {
      serverInstance match {
        case Some(instance) if instance.isRunning =>
          instance
        case Some(_) =>
          throw new RuntimeException("Turbine server instance exists but is not running.")
        case None =>
          throw new RuntimeException("Turbine server has not been initialized. Call getInstance with parameters first.")
      }
    }
  }

  /**
   * Any running instance is reused whatever its config; only when none runs does this fall through
   * to getInstance.
   */
  def getOrCreateInstance(info: HdxClusterConfig): TurbineServer = {
    this.synchronized {
      serverInstance match {
        case Some(instance) if instance.isRunning =>
          instance.awaitReady()
          instance
        case _ =>
          // This re-enters the object's monitor, which is fine because JVM monitors are reentrant.
          getInstance(info)
      }
    }
  }

  /** The engine client options, with the query socket timeout honoring the configured override (the static default otherwise). */
  private[partitionreader] def clientOptions(info: HdxClusterConfig): Map[ClickHouseOption, Serializable] = Map(
    ClickHouseClientOption.FORMAT -> ClickHouseFormat.RowBinaryWithNamesAndTypes,
    ClickHouseClientOption.COMPRESS_ALGORITHM -> ClickHouseCompression.NONE,
    ClickHouseClientOption.CONNECTION_TIMEOUT -> ConnectionTimeoutDefault,
    ClickHouseClientOption.SOCKET_TIMEOUT -> info.querySocketTimeoutMs.getOrElse(SocketTimeoutDefault),
    ClickHouseClientOption.WIDEN_UNSIGNED_TYPES -> true,
    ClickHouseClientOption.MAX_THREADS_PER_CLIENT -> 10
  )

  /** The bundled engine binary is Linux x86-64 only; fail clearly elsewhere (e.g. Apple Silicon) instead of a bare exec error. */
  private[partitionreader] def checkPlatform(osName: String, osArch: String): Unit = {
    val linux = osName.toLowerCase(Locale.ROOT).startsWith("linux")
    // The JVM reports this arch as "amd64" on some runtimes and "x86_64" on others.
    val x86_64 = Set("amd64", "x86_64")(osArch.toLowerCase(Locale.ROOT))
    if (!(linux && x86_64)) {
      throw new UnsupportedOperationException(
        s"The Valrivio Spark connector's bundled engine requires Linux x86-64, but this executor is $osName/$osArch"
      )
    }
  }

  /** Fail clearly when the temp volume can't hold the engine binary + cache, rather than an opaque size error later. */
  private[partitionreader] def checkFreeSpace(dir: File, usableBytes: Long, minBytes: Long): Unit = {
    if (usableBytes < minBytes) {
      throw new IOException(
        s"Only ${usableBytes >> 20} MiB free in $dir, but the Valrivio engine needs at least ${minBytes >> 20} MiB " +
          s"for its binary and cache. Point java.io.tmpdir at a larger volume."
      )
    }
  }

  /** Set the engine binary executable, failing with an actionable message if the filesystem (e.g. a noexec mount) blocks it. */
  private[partitionreader] def makeExecutable(binary: File): Unit = {
    if (!(binary.setExecutable(true) && binary.canExecute)) {
      throw new IOException(
        s"Can't make the Valrivio engine binary $binary executable. If ${binary.getParentFile} is on a noexec " +
          s"mount, set java.io.tmpdir (spark.executor.extraJavaOptions=-Djava.io.tmpdir=...) to a directory that " +
          s"allows execution."
      )
    }
  }

  /** The engine's readiness as reported by its HTTP port. */
  private[partitionreader] sealed trait Readiness
  private[partitionreader] case object Ready extends Readiness
  private[partitionreader] final case class NotReady(reason: String) extends Readiness

  /** Thrown when the engine wasn't ready within the startup window. Transient: the next task waits again. */
  final class TurbineNotReadyException(message: String)
    extends RuntimeException(message)

  /**
   * Probes the engine's `/ready` endpoint (ready means a 200 with body `READY`),
   * folding transport failures (connection refused, e.g. mid-bind) and non-ready responses into [[NotReady]].
   * Unexpected exceptions propagate to the caller.
   */
  private[partitionreader] def probeReady(client: CloseableHttpClient, readyUri: URI): Readiness = {
    val handler: HttpClientResponseHandler[Readiness] = (response: ClassicHttpResponse) => {
      val body =
        // A response without an entity counts as an empty body, and trim accepts `READY` with a
        // trailing newline.
        Option(response.getEntity).map(EntityUtils.toString(_, UTF_8).trim).getOrElse("")
      if (response.getCode == 200 && body == "READY") Ready
      else NotReady(s"HTTP ${response.getCode}: $body")
    }
    Try(client.execute(new HttpGet(readyUri), handler)) match {
      case Success(readiness)       => readiness
      // Only IOException, such as a refused connection or a timeout, means keep polling; any other
      // failure ends the wait.
      case Failure(e: IOException)  => NotReady(s"not accepting connections (${e.getMessage})")
      case Failure(other)           => throw other
    }
  }

  private[partitionreader] def readyUri(port: Int): URI =
    new URIBuilder()
      .setScheme("http")
      .setHost(TurbineServerHost)
      .setPort(port)
      .setPath("/ready")
      .build()

  private[partitionreader] def readinessClient(timeoutMs: Int): CloseableHttpClient = {
    val timeout = Timeout.ofMilliseconds(timeoutMs)
    // With retries off, each probe is one attempt bounded by the timeout, and the polling loop
    // alone decides when to try again.
    HttpClients.custom()
      .setConnectionManager(
        PoolingHttpClientConnectionManagerBuilder.create()
          .setDefaultConnectionConfig(
            ConnectionConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build()
          )
          .build()
      )
      .setDefaultRequestConfig(RequestConfig.custom().setResponseTimeout(timeout).build())
      .disableAutomaticRetries()
      .build()
  }

  /**
   * Polls until the engine is [[Ready]], throwing on early exit (with the captured stderr tail) or after the
   * `timeoutMs` window: fixed-rate polling bounded by an absolute [[Deadline]]. Every effect is passed in,
   * so the schedule is testable without a subprocess.
   */
  private[partitionreader] def awaitStartup(
    probe:      () => Readiness,
    exitCode:   () => Option[Int],
    stderrTail: () => Seq[String],
    timeoutMs:  Long,
    pollMs:     Long
  ): Unit = {
    // The deadline is absolute, so time spent inside each probe, up to 2 s, counts against the
    // window too.
    val deadline = timeoutMs.millis.fromNow

    while(true) {
      probe() match {
        case Ready => return
        case NotReady(reason) =>
          // Exit is checked only after a not-ready probe, so an engine that came up and then
          // exited is never reported here.
          exitCode() match {
            case Some(code) =>
              val tail = stderrTail()
              val detail = if (tail.isEmpty) " It wrote nothing to stderr." else tail.mkString(" Last stderr lines:\n", "\n", "")
              throw new RuntimeException(
                s"Turbine server exited with code $code before it was ready on port $TurbineServerPort.$detail"
              )
            case None =>
              // The deadline is checked only after a probe, so at least one probe always runs,
              // even when timeoutMs is 0.
              if (deadline.isOverdue()) {
                throw new TurbineNotReadyException(
                  s"Turbine server on port $TurbineServerPort wasn't ready after ${timeoutMs}ms; last check: $reason. " +
                    s"It keeps loading, and the next task waits for it again. If this persists, raise " +
                    s"${HdxConnectionInfo.OPT_ENGINE_STARTUP_TIMEOUT_MS}."
                )
              }
              Thread.sleep(pollMs)
          }
      }
    }
  }

  /** Deletes a directory tree, walking entries in reverse so children go before their parents. */
  private[partitionreader] def deleteRecursively(root: File): Unit = {
    // A null or already deleted root is a no-op, so calling stop again is harmless.
    Option(root).filter(_.exists).foreach { dir =>
      // Using rather than try/finally for resource safety
      Using(Files.walk(dir.toPath)) { paths =>
        // Files.walk lists a directory before its contents, and a non-empty directory can't be
        // deleted, so the paths are collected and reversed. Collecting them first also means
        // nothing is deleted while the walk is still open.
        paths.iterator().asScala.toList.reverse.foreach(Files.deleteIfExists)
      }.failed.foreach(logWarning(s"Couldn't fully delete Turbine temp dir $dir", _))
    }
  }

  /** Keeps the last `n` lines, so a dying engine's message survives a bounded, ever-churning stderr stream. */
  final private[partitionreader] class LineTail(n: Int) {
    private val lines = mutable.Queue[String]()
    def add(line: String): Unit = this.synchronized {
      lines.enqueue(line)
      // With n = 20, the 21st line pushes out the oldest one.
      if (lines.size > n) lines.dequeue()
    }
    def get: Seq[String] = this.synchronized(lines.toList)
  }

  private[partitionreader] def newStderrTail(): LineTail = new LineTail(StderrTailLines)

  def decompressBinary(compressedPath: InputStream, destination: File): Unit = {
    Using.Manager { use =>
      val gzis = use(new GZIPInputStream(compressedPath))
      val fos = use(new FileOutputStream(destination))

      ByteStreams.copy(gzis, fos)
    }.get

    makeExecutable(destination)
  }

  /** Only user/password sessions expire and need their config-synced token rewritten; static tokens never rotate. */
  private[partitionreader] def shouldRefreshApiToken(info: HdxClusterConfig): Boolean =
    info.authMode match {
      case _: HdxAuthMode.UsernamePassword    => true
      case _: HdxAuthMode.ServiceAccountToken => false
    }

  /** Writes `bytes` to a fresh owner-only (0600) temp file under `dir`; for secrets the engine reads back. */
  private[partitionreader] def writeOwnerOnlyTempFile(dir: File, prefix: String, suffix: String, bytes: Array[Byte]): File = {
    // The permissions are applied at creation, so the file is never readable by others, even
    // briefly.
    val path = Files.createTempFile(dir.toPath, prefix, suffix, PosixFilePermissions.asFileAttribute(OwnerOnly))
    Files.write(path, bytes) // createTempFile already made it 0600; the write preserves that
    path.toFile
  }

  /** Atomically writes `token` to `tokenFile` (0600): write a sibling owner-only temp, then atomically move over the target. */
  private[partitionreader] def writeTokenFile(token: String, tokenFile: File): Unit = {
    // The temp file sits beside the target so the atomic move stays on one filesystem. It is
    // created 0600, so neither it nor the target is ever readable by others, even briefly.
    val tmp = writeOwnerOnlyTempFile(tokenFile.getParentFile, tokenFile.getName, ".tmp", token.getBytes("UTF-8"))
    // Readers see either the old token or the new one, never a partly written file.
    Files.move(tmp.toPath, tokenFile.toPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
  }
}
