/*
 * Checks the messages and causes of the connector's error types. Each scan-limit error must end
 * its message with the option that governs it. Lookup errors must read as expected, and decode
 * errors must keep or omit their cause.
 */
package io.valrivio.connectors

import io.valrivio.connectors.errors.MaxHdxPartitionsExceededException.PartitionCount
import io.valrivio.connectors.errors._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.net.SocketTimeoutException

class ErrorsTest {
  @Test def scanLimitMessagesEndWithTheirOption(): Unit = {
    val cause = new SocketTimeoutException("read timed out")
    val errors = Seq(
      TimerangeRequiredException("ts", Seq("ts > 1")),
      MaxTimerangeExceededException(20, 10),
      MaxHdxPartitionsExceededException(PartitionCount.Exact(12), 10),
      MaxHdxRowsExceededException(2000, 1000),
      MaxHdxColumnsToReadExceededException(5, 4),
      CatalogTimeoutException("logs", "web", 500, Some(cause)),
    )
    // Each message must end with its option key in brackets, e.g. [scan_max_hdx_rows]. The next
    // assertion pins those keys, in order, to the strings in HdxConnectionInfo.
    errors.foreach(e => assertTrue(e.getMessage.endsWith(s"[${e.option}]"), e.getMessage))
    assertEquals(Seq("scan_timerange_required", "scan_max_timerange_sec", "scan_max_hdx_partitions", "scan_max_hdx_rows",
      "scan_max_hdx_columns_to_read", "scan_hdx_catalog_timeout_ms"), errors.map(_.option))

    // With PartitionCount.MoreThanMax, the message says "more than" the maximum instead of giving
    // an exact count.
    assertTrue(MaxHdxPartitionsExceededException(PartitionCount.MoreThanMax, 100).getMessage
      .startsWith("Maximum number of partitions exceeded for query: more than 100 partitions (maximum is 100)"))
    // CatalogTimeoutException passes its optional cause through to getCause, and None leaves
    // getCause null.
    assertSame(cause, errors.last.getCause)
    assertNull(CatalogTimeoutException("logs", "web", 500, None).getCause)
  }

  @Test def lookupAndDecodeErrors(): Unit = {
    assertEquals("No such project: logs on Valrivio cluster", NoSuchProjectException("logs").getMessage)
    assertEquals("No such table: logs.web", NoSuchTableException("logs", "web").getMessage)
    // The decode exception keeps the cause it is given, while the internal variant, built from a
    // message alone, has no cause.
    val cause = new NumberFormatException("x")
    assertSame(cause, new ClickHouseToSparkDecodeException("bad", cause).getCause)
    assertNull(new ClickHouseToSparkInternalDecodeException("bad").getCause)
  }
}
