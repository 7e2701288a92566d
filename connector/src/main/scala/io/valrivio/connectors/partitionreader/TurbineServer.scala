package io.valrivio.connectors.partitionreader

import com.clickhouse.client._
import com.clickhouse.data._
import org.apache.spark.internal.Logging

import java.io._
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.{Executors, ScheduledExecutorService, TimeUnit}
import scala.concurrent.blocking
import scala.jdk.CollectionConverters._
import scala.sys.process._
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try, Using}

import io.valrivio.connectors.HdxClusterConfig
import io.valrivio.connectors.spark.ops.HdxApiSessionCache

class TurbineServer(info: HdxClusterConfig) extends Logging {
  import TurbineServerSingleton._

  private var processOpt: Option[Process] = None
  private var hdxReaderRoot: File = _
  private var binaryPath: File = _
  private var turbineIniTmp: File = _
  private var tokenRefresherOpt: Option[ScheduledExecutorService] = None

  /** The last few engine stderr lines; surfaced if the engine exits before it's ready. */
  private val stderrTail = newStderrTail()

  /** Set once this JVM has seen the engine ready, so later calls return fast. A readiness timeout
   * leaves it unset and keeps the process, so the next task waits again.
   */
  @volatile
  private var ready = false

  /**
   * 5 * 60 = 300 s between token refreshes.
   */
  private val TokenRefreshIntervalSec = 5 * 60L

  // Client options, as a Java map for the ClickHouse client builder.
  private val connectionOptions = clientOptions(info).asJava

  // Built on first access
  lazy private val node: ClickHouseNode = {
    // Node for the engine's HTTP port
    ClickHouseNode.builder()
      .host(TurbineServerHost)
      .port(ClickHouseProtocol.HTTP, TurbineServerPort)
      .build()
  }

  // Built on first access
  lazy private val client: ClickHouseClient = {
    ClickHouseClient.builder()
      .options(connectionOptions)
      .nodeSelector(ClickHouseNodeSelector.of(node.getProtocol))
      .build()
  }

  // Only start a new engine if nothing is listening on its port yet; clean up after a failed start.
  if (!isPortInUse(TurbineServerPort)) {
    // If something already listens on the port, no process is started here: processOpt stays None
    // and this instance talks to whatever is listening.
    try {
      checkPlatform(System.getProperty("os.name"), System.getProperty("os.arch"))
      setupBinaryPaths()
      startTurbineServer()
    } catch {
      case NonFatal(e) =>
        // stop clears whatever was set up before the failure (token refresher, temp dir) before
        // the error propagates.
        stop()
        throw e
    }
  }

  /**
   * Block until the engine reports ready, so a table's first query starts after its startup load
   * finishes. Called from every task: a no-op in steady state, and the path where same-JVM tasks
   * waiting on a loading engine all block here until it's ready.
   *
   * @throws RuntimeException on early process exit or when the wait window elapses (the next call re-probes
   *                          rather than no-op'ing).
   */
  def awaitReady(): Unit = {
    // Fast path. The flag is volatile, so once any thread has seen the engine ready, the others
    // skip the wait.
    if (!ready) {
      try {
        Using.resource(readinessClient(StartupPollTimeoutMs)) { readiness =>
          awaitStartup(
            probe = () => probeReady(readiness, readyUri(TurbineServerPort)),
            // Check liveness only once not ready: a "not ready" racing against just-observed exit is then resolved
            // by one more probe, not misread as a startup crash.
            exitCode = () => processOpt.filterNot(_.isAlive).map(_.exitValue()),
            stderrTail = () => stderrTail.get,
            timeoutMs = info.engineStartupTimeoutMs.getOrElse(StartupTimeoutDefault),
            pollMs = StartupPollMs,
          )
        }
        // Set only after a Ready probe; every failure leaves it false, so the next call probes
        // again.
        ready = true
      } catch {
        // The slow-pull timeout: transient, and the process is kept, so the next call polls again.
        case e: TurbineNotReadyException => throw e
        case NonFatal(e) =>
          // Early exit (or an insufficiently specific exception from some method called above): don't orphan
          // a dying engine the next task would hang on.
          logError(s"Turbine server failed to start with cluster config: $info")
          stop()
          throw e
      }
    }
  }

  def getClusterConfig: HdxClusterConfig = info

  private def setupBinaryPaths(): Unit = {
    hdxReaderRoot = Files.createTempDirectory("hdx_reader").toFile

    // Fail fast, before the binary is extracted, if the temp volume can't hold it + the engine's cache,
    // so users with a too-small java.io.tmpdir get an actionable message.
    checkFreeSpace(hdxReaderRoot, hdxReaderRoot.getUsableSpace, MinFreeTempBytes)

    binaryPath = new File(hdxReaderRoot, "turbine_server")
    if (!binaryPath.exists()) {
      decompressBinary(getClass.getResourceAsStream("/linux-x86-64/turbine_server.gz"), binaryPath)
    }

    turbineIniTmp = createTurbineIni(info, hdxReaderRoot)
  }

  private def createTurbineIni(info: HdxClusterConfig, hdxReaderRoot: File): File = {
    val hdxFs = new File(hdxReaderRoot, "hdxfs"); hdxFs.mkdir()

    val tokenFile = new File(hdxReaderRoot, "api_token")
    // Set up the API token file the engine reads for its config-sync authentication; for username/password
    // auth, refresh it periodically so long-lived scans keep syncing config after the session token expires.
    setupApiToken(info, tokenFile)

    // The Docker paths assume the reader root is mounted at /hdx-reader in the container.
    val adminTokenFile = if (info.turbineCmdDockerName.isDefined) {
      // Turbine Cmd used via Docker; `tokenFile` is always directly under `hdxReaderRoot` so this is safe
      s"/hdx-reader/${tokenFile.getName}"
    } else {
      // Turbine Cmd used locally, just use the file from java.io.tmpdir directly
      tokenFile.getAbsolutePath
    }

    val turbineIni = TurbineIni(
      info,
      adminTokenFile,
      if (info.turbineCmdDockerName.isDefined) {
        // Same as above: this matches the volume mapping when running Docker
        "/hdx-reader/hdxfs"
      } else {
        hdxFs.getAbsolutePath
      },
      info.maxConcurrentPartitions,
    )

    // The ini embeds secrets, so it is owner-only.
    val turbineIniTmp = writeOwnerOnlyTempFile(hdxReaderRoot, "turbine", ".ini", turbineIni.getBytes("UTF-8"))
    logInfo(TurbineIni.logMessage(turbineIni))
    turbineIniTmp
  }

  // Set up the API token file for the engine to use during its syncing of config from the Valrivio API;
  // if it's working with username/password auth, refresh it every once in a while so things don't break
  // when the current session expires
  private def setupApiToken(info: HdxClusterConfig, tokenFile: File): Unit = {
    // Get the API session from the shared cache.
    val api = HdxApiSessionCache.getSession(info)

    // Written before the engine starts, so the token file exists when the engine first reads its
    // config.
    writeApiToken(api, tokenFile)

    if (shouldRefreshApiToken(info)) {
      val exec = Executors.newSingleThreadScheduledExecutor { r =>
        val t = new Thread(r, "turbine-api-token-refresh")
        // A daemon thread, so the refresher never keeps the JVM alive.
        t.setDaemon(true)
        t
      }

      // The first refresh comes 300 s after start, then 300 s after each run ends. The catch
      // matters because a task that throws stops all later runs of a ScheduledExecutorService.
      exec.scheduleWithFixedDelay(
        () => {
          try {
            writeApiToken(api, tokenFile)
          } catch {
            case NonFatal(e) =>
              logError("Failed to refresh turbine config-sync token", e)
          }
        },
        TokenRefreshIntervalSec,
        TokenRefreshIntervalSec,
        TimeUnit.SECONDS,
      )

      tokenRefresherOpt = Some(exec)
    }
  }

  private def writeApiToken(api: io.valrivio.connectors.api.HdxApiSession, tokenFile: File): Unit =
    writeTokenFile(api.accessToken, tokenFile)

  private def startTurbineServer(): Unit = {
    val command = s"${binaryPath.getAbsolutePath} --config ${turbineIniTmp.getAbsolutePath}"

    val logStdoutAndStderr = ProcessLogger(
      stdout => logInfo(stdout),
      stderr => { logError(stderr); stderrTail.add(stderr) }
    )

    logInfo("Starting a Turbine server")
    logInfo(s"TURBINE VERSION: ${io.valrivio.connectors.BuildInfo.turbineVersion}")
    val process: Process = Process(command).run(logStdoutAndStderr)
    processOpt = Some(process)

    // One hook per started engine, so the process and temp dir are cleaned up on JVM exit.
    Runtime.getRuntime.addShutdownHook(new Thread(() => stop()))
  }

  def stop(): Unit = {
    // Stop the config-sync token refresher first so nothing writes the token file during cleanup
    tokenRefresherOpt.foreach(_.shutdownNow())
    tokenRefresherOpt = None

    processOpt match {
      case Some(p) =>
        logInfo("Stopping Turbine server...")
        blocking {
          p.destroy()
          // Blocks until the process has actually exited, so the port and files are released
          // before the temp dir goes.
          p.exitValue()
        }
        client.close()
        processOpt = None
      case None =>
        logWarning("No running Turbine process to stop.")
    }

    // Best-effort: clean up the engine temp dir (config incl. embedded secrets, token, extracted binary).
    TurbineServerSingleton.deleteRecursively(hdxReaderRoot)
    // Nulled so a second stop skips deletion.
    hdxReaderRoot = null
  }

  /**
   * Only checks that something accepts connections on the port, not that it is this instance's
   * process.
   */
  def isRunning: Boolean = isPortInUse(TurbineServerPort)

  private def isPortInUse(port: Int): Boolean = {
    try {
      val socket = new Socket(TurbineServerHost, port)
      socket.close()
      true
    } catch {
      // Any failure to connect counts as the port being free.
      case _: Exception => false
    }
  }

  def executeQuery(query: String): scala.collection.Iterator[ClickHouseRecord] = {
    val req: ClickHouseRequest[_] = client.read(node).query(query)

    Try(req.executeAndWait()) match {
      case Success(resp) =>
        val records: java.lang.Iterable[ClickHouseRecord] = resp.records()
        records.iterator().asScala

      // The ClickHouse error code is kept in the message; the cause is preserved either way.
      case Failure(ex: ClickHouseException) =>
        throw new RuntimeException(s"ClickHouseException: ${ex.getErrorCode}, ${ex.getMessage}", ex)

      case Failure(ex: Throwable) =>
        throw new RuntimeException(s"Exception: ${ex.getMessage}", ex)
    }
  }
}
