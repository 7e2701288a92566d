/*
 * Tests the scan guardrails against hand-built predicate trees. It checks whether a required time
 * range is present, and how bounds on the primary timestamp column are gathered across AND, OR,
 * reversed comparisons and IN. It also checks how the time-range and column-count limits are
 * enforced. The helper at wraps epoch seconds in TimestampLiteral, and bounds builds the expected
 * TimeBounds from optional seconds.
 */
package io.valrivio.connectors

import io.valrivio.connectors.ScanGuardrails.TimeBounds
import io.valrivio.connectors.errors.{MaxHdxColumnsToReadExceededException, MaxTimerangeExceededException, TimerangeRequiredException}
import io.valrivio.connectors.expr._
import io.valrivio.connectors.types.{ArrayType, TimestampType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.time.Instant

class ScanGuardrailsTest {
  /**
   * The field name is backquoted, while most calls name the primary column unquoted, so these
   * tests need the guardrails to treat both forms as the same column.
   */
  private val ts = GetField("`timestamp`")
  private def at(sec: Long) = TimestampLiteral(Instant.ofEpochSecond(sec))
  private def bounds(lower: Option[Long], upper: Option[Long]) =
    TimeBounds(lower.map(Instant.ofEpochSecond), upper.map(Instant.ofEpochSecond))

  @Test def requiredTimerangeFailsWithoutABound(): Unit = {
    val scan = HdxScanConfig(scanTimerangeRequired = true, scanMaxTimerangeSec = None, scanMaxHdxColumnsToRead = None)
    // A bound on another column doesn't count, so the required range fails. The primary column,
    // passed backquoted, is reported unquoted, and the message reports none pushed down for this
    // scan.
    val result = ScanGuardrails.checkTimerange(scan, "`timestamp`", Seq(GreaterEqual(GetField("other"), at(0))), Nil, Instant.now)
    result match {
      case Left(e: TimerangeRequiredException) =>
        assertEquals("timestamp", e.primaryColumn)
        assertTrue(e.getMessage.contains("pushed down for this scan: none"), e.getMessage)
      case other => fail(s"expected TimerangeRequiredException, got $other")
    }
    // With the literal on the left, 5 < timestamp is still a lower bound, and that satisfies the
    // requirement.
    assertEquals(Right(()), ScanGuardrails.checkTimerange(scan, "timestamp", Seq(LessThan(at(5), ts)), Nil, Instant.now))
  }

  @Test def boundsCombineAcrossAndOrLiteralsOnTheLeftAndIn(): Unit = {
    // Within AND the tighter bound wins on each side: the lower bound is max(100, 150) = 150 and
    // the upper bound is 900.
    val and = And(GreaterEqual(ts, at(100)), And(GreaterThan(ts, at(150)), LessEqual(ts, at(900))))
    assertEquals(bounds(Some(150), Some(900)), ScanGuardrails.timeBounds(Seq(and), "timestamp"))

    // OR keeps the least restrictive bound, and only where both sides have one
    val or = Or(And(GreaterEqual(ts, at(100)), LessThan(ts, at(200))), GreaterEqual(ts, at(50)))
    // The left side bounds [100, 200), and the right side has only a lower bound of 50. The lower
    // bound becomes min(100, 50) = 50, and the upper bound is dropped because only one side has
    // one.
    assertEquals(bounds(Some(50), None), ScanGuardrails.timeBounds(Seq(or), "timestamp"))

    // 300 > timestamp is read as timestamp < 300, which is an upper bound.
    assertEquals(bounds(None, Some(300)), ScanGuardrails.timeBounds(Seq(GreaterThan(at(300), ts)), "timestamp"))

    // IN takes its bounds from the smallest and largest timestamp elements, 10 and 30. Elements
    // may be TimestampLiteral or plain Instant, and other values, such as the string, are skipped.
    val in = In(ts, ArrayLiteral(Seq(at(30), Instant.ofEpochSecond(10), "ignored"), ArrayType(TimestampType(0), elementsNullable = false), nullable = false))
    assertEquals(bounds(Some(10), Some(30)), ScanGuardrails.timeBounds(Seq(in), "timestamp"))
  }

  @Test def maxTimerangeAndColumnLimits(): Unit = {
    val scan = HdxScanConfig(scanTimerangeRequired = false, scanMaxTimerangeSec = Some(3600), scanMaxHdxColumnsToRead = Some(2))
    val now = Instant.ofEpochSecond(10000)
    // The range from 0 to 7200 spans 7200 seconds, over the 3600 limit, and the error carries both
    // numbers.
    assertEquals(Left(MaxTimerangeExceededException(7200, 3600)),
      ScanGuardrails.checkTimerange(scan, "timestamp", Seq(And(GreaterEqual(ts, at(0)), LessEqual(ts, at(7200)))), Nil, now))
    // A lower bound alone runs to now
    assertEquals(Some(600L), ScanGuardrails.timerangeSeconds(bounds(Some(9400), None), now))
    // The open range from 9400 to now at 10000 is 600 seconds, within 3600, so it passes.
    assertEquals(Right(()), ScanGuardrails.checkTimerange(scan, "timestamp", Seq(GreaterEqual(ts, at(9400))), Nil, now))

    // The column limit is inclusive: two columns against a limit of 2 pass, and three fail with
    // count 3 and maximum 2.
    assertEquals(Right(()), ScanGuardrails.checkColumns(scan, Set("a", "b")))
    assertEquals(Left(MaxHdxColumnsToReadExceededException(3, 2)), ScanGuardrails.checkColumns(scan, Set("a", "b", "c")))
  }
}
