/*
 * Tests the engine lifecycle through TurbineServerSingleton. getInstance starts the engine for a
 * cluster in a fresh hdx_reader temp root holding an owner-only token file. The engine then
 * answers merge and finalize queries. A new token replaces the engine and deletes the old root,
 * and stop removes the replacement's root too. The remaining tests drive the startup failure
 * report and the platform, free-space, exec and readiness checks directly, each with inputs chosen
 * to fail.
 */
package io.valrivio.connectors.partitionreader

import io.valrivio.connectors.partitionreader.TurbineServerSingleton._
import io.valrivio.connectors.TestCluster.sumState
import io.valrivio.connectors.spark.HdxSummaryAggregator
import io.valrivio.connectors.{HdxAuthMode, HdxClusterConfig}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.io.{File, IOException}
import java.nio.file.attribute.PosixFilePermissions
import java.nio.file.Files

class TurbineServerTest {
  /**
   * Only the service-account token varies between calls, and the failure test passes an empty one.
   */
  private def cluster(token: String) =
    HdxClusterConfig("http://localhost:1/config/v1", "jdbc:clickhouse:http://localhost:1", HdxAuthMode.ServiceAccountToken(token))

  /**
   * Snapshot of engine roots in the temp dir, by name prefix; subtracting an earlier snapshot
   * isolates the roots a call created.
   */
  private def readerRoots: Set[File] =
    new File(System.getProperty("java.io.tmpdir")).listFiles().filter(_.getName.startsWith("hdx_reader")).toSet

  @Test def startsTheBundledEngineQueriesItAndStopsIt(): Unit = {
    val before = readerRoots
    val server = getInstance(cluster("token-1"))
    // The pattern throws MatchError unless getInstance created exactly one new root.
    val Seq(root) = (readerRoots -- before).toSeq

    val token = root.toPath.resolve("api_token")
    assertEquals("token-1", Files.readString(token))
    assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(token)))

    val stateType = "AggregateFunction(sum, UInt64)"
    // Merges two sum states, 3 and 4, into one base64 state with sumMergeState; the next query
    // finalizes that state with sumMerge, which must give 7.
    val Seq(merged) = server.executeQuery(HdxSummaryAggregator.buildEvaluationQuery(
      s"base64Encode(sumMergeState(base64Decode(value)::$stateType)::String)", "value", Seq(sumState(3), sumState(4)))).toSeq
    val Seq(total) = server.executeQuery(HdxSummaryAggregator.buildEvaluationQuery(
      s"sumMerge(base64Decode(value)::$stateType)", "value", Seq(merged.getValue(0).asString))).toSeq
    assertEquals(BigInt(7), BigInt(total.getValue(0).asBigInteger()))
    // While it runs, the existing instance is the one getInstance returned.
    assertSame(server, getExistingInstance)

    // A different token gives a new engine, and the old one's root is deleted.
    val replacement = getInstance(cluster("token-2"))
    assertNotSame(server, replacement)
    assertFalse(root.exists())
    val Seq(replacementRoot) = (readerRoots -- before).toSeq
    replacement.stop()
    assertFalse(replacement.isRunning)
    assertFalse(replacementRoot.exists())
  }

  @Test def reportsAnEngineThatExitsBeforeItIsReady(): Unit = {
    // The engine can't sync its config without a token, and says so on stderr
    val e = assertThrows(classOf[RuntimeException], () => getInstance(cluster("")))
    assertTrue(e.getMessage.contains("Turbine server exited with code 1"), e.getMessage)
    assertTrue(e.getMessage.contains("admin token file"), e.getMessage)
  }

  @Test def platformSpaceAndExecChecksFailWithTheirReasons(): Unit = {
    checkPlatform("Linux", "amd64")
    val platform = assertThrows(classOf[UnsupportedOperationException], () => checkPlatform("Mac OS X", "aarch64"))
    assertTrue(platform.getMessage.contains("requires Linux x86-64"), platform.getMessage)

    // 10L << 20 is 10 MiB, below MinFreeTempBytes, which the message reports as 1024 MiB.
    val space = assertThrows(classOf[IOException], () => checkFreeSpace(new File("/tmp"), 10L << 20, MinFreeTempBytes))
    assertTrue(space.getMessage.startsWith("Only 10 MiB free in /tmp, but the Valrivio engine needs at least 1024 MiB"))

    val exec = assertThrows(classOf[IOException], () => makeExecutable(new File("/nonexistent/turbine_server")))
    assertTrue(exec.getMessage.contains("noexec"), exec.getMessage)
  }

  @Test def awaitStartupGivesUpAfterItsWindow(): Unit = {
    var probes = 0
    // Even with a zero timeout the probe runs once, and the message carries the last probe's
    // status.
    val e = assertThrows(classOf[TurbineNotReadyException], () => awaitStartup(
      probe = () => { probes += 1; NotReady("loading") }, exitCode = () => None, stderrTail = () => Nil, timeoutMs = 0, pollMs = 1))
    assertEquals(1, probes)
    assertTrue(e.getMessage.contains("last check: loading"), e.getMessage)
  }
}
