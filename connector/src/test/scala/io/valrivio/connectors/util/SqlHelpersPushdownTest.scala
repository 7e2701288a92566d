/*
 * Tests how Spark pushdown predicates, values and aggregates compile to engine SQL. Each compile
 * call yields Some text, or None when any part can't be pushed. Text-coerced columns are wrapped
 * in toString, and only indexed, uncoerced columns use LIKE. Timestamps drop sub-second digits
 * unless the primary is DateTime64. Aggregates compile with the same rules, and
 * findEquivalentNormalizedAggregate matches aggregate text that differs only in form.
 */
package io.valrivio.connectors.util

import io.valrivio.connectors.types.{Int32Type, StringType => HdxString, StructType => HdxStructType, TimestampType => HdxTimestamp}
import io.valrivio.connectors.util.SqlHelpers.implicits._
import org.apache.spark.sql.connector.expressions.aggregate.{Count, CountStar, Max, Sum}
import org.apache.spark.sql.connector.expressions.filter.{And, Not, Or, Predicate}
import org.apache.spark.sql.connector.expressions.{Cast, Expression, Expressions}
import org.apache.spark.sql.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.time.{Instant, ZoneId}

class SqlHelpersPushdownTest {
  /**
   * Time zone used implicitly when timestamps are formatted.
   */
  private implicit val tz: ZoneId = ZoneId.of("UTC")
  private val sparkSchema = StructType(Seq(
    StructField("n", IntegerType), StructField("s", StringType), StructField("ts", TimestampType)))
  /**
   * Engine schema with the same field names as sparkSchema; ts is HdxTimestamp(0).
   */
  private val hdxSchema = HdxStructType(Seq("n" -> Int32Type, "s" -> HdxString, "ts" -> HdxTimestamp(0)))

  private def pred(name: String, children: Expression*) = new Predicate(name, children.toArray)
  private def n = Expressions.column("n")
  private def s = Expressions.column("s")
  private def int(v: Int) = Expressions.literal(v)
  private def str(v: String) = Expressions.literal(v)
  /**
   * By default no column is text-coerced or indexed.
   */
  private def compile(p: Predicate, textCoerced: Set[String] = Set.empty, indexed: Set[String] = Set.empty) =
    SqlHelpers.compilePredicate(p, primaryIsDatetime64 = false, sparkSchema, hdxSchema, textCoerced, indexed)

  @Test def comparisonsAndIn(): Unit = {
    assertEquals(Some("`n` = 5"), compile(pred("=", n, int(5))))
    // A literal on the left isn't pushed.
    assertEquals(None, compile(pred("=", int(5), n)))
    // Null-safe equality is expanded: true when both sides are equal and non-null, or both are
    // null.
    assertEquals(Some("(NOT (`n` != 5 OR `n` IS NULL OR 5 IS NULL) OR (`n` IS NULL AND 5 IS NULL))"), compile(pred("<=>", n, int(5))))
    // A Spark cast to LongType compiles to Int64.
    assertEquals(Some("CAST(`n` AS Int64) IN (1, 2)"),
      compile(pred("IN", new Cast(n, LongType), Expressions.literal(1L), Expressions.literal(2L))))
    // The coerced column is wrapped in toString, and the quote in b'c is doubled.
    assertEquals(Some("toString(`s`) IN ('a', 'b''c')"), compile(pred("IN", s, str("a"), str("b'c")), textCoerced = Set("s")))
    // A cast of the timestamp column to string is dropped, so the column compares with the literal
    // text directly.
    assertEquals(Some("`ts` >= '2025-01-01 00:00:00'"),
      compile(pred(">=", new Cast(Expressions.column("ts"), StringType), str("2025-01-01 00:00:00"))))
    // toSparkSql gives Spark's form, with no backticks.
    assertEquals("n > 5", pred(">", n, int(5)).toSparkSql)
  }

  @Test def stringMatchingUsesLikeOnlyOnIndexedUncoercedColumns(): Unit = {
    // On an indexed column, STARTS_WITH becomes LIKE: the % of 50% is escaped with two
    // backslashes, then a trailing % is added.
    assertEquals(Some("`s` LIKE '50\\\\%%'"), compile(pred("STARTS_WITH", s, str("50%")), indexed = Set("s")))
    // A coerced column uses position even when indexed.
    assertEquals(Some("position(toString(`s`), '50%') > 0"),
      compile(pred("CONTAINS", s, str("50%")), textCoerced = Set("s"), indexed = Set("s")))
    // Each backslash of a\b_' becomes four, _ gets two backslashes before it, and the quote is
    // doubled.
    assertEquals("a\\\\\\\\b\\\\_''", SqlHelpers.escapeLikePattern("a\\b_'"))
  }

  @Test def logicalOperatorsNeedEveryPartCompiled(): Unit = {
    val ok = pred("=", n, int(1))
    val notPushable = pred("=", int(1), n)
    assertEquals(Some("(`n` = 1) AND (`n` = 1)"), compile(new And(ok, ok)))
    // And and Or give None if either side can't compile, and Not gives None if its child can't.
    assertEquals(None, compile(new And(ok, notPushable)))
    assertEquals(None, compile(new Or(ok, notPushable)))
    assertEquals(Some("(NOT (`n` = 1))"), compile(new Not(ok)))
    assertEquals(None, compile(new Not(notPushable)))
    // compilePredicates drops predicates that can't compile and joins the rest.
    assertEquals("(`n` = 1)", SqlHelpers.compilePredicates(Seq(ok, notPushable), primaryIsDatetime64 = false, sparkSchema, hdxSchema))
  }

  @Test def timestampsTruncateToSecondsUnlessThePrimaryIsDateTime64(): Unit = {
    val instant = Instant.parse("2025-01-01T00:00:01.500Z")
    // 1.5 seconds is truncated to whole seconds unless the primary is DateTime64.
    assertEquals("'2025-01-01 00:00:01'", SqlHelpers.compileValue(instant, TimestampType, None, primaryIsDatetime64 = false))
    assertEquals("'2025-01-01 00:00:01.5'", SqlHelpers.compileValue(instant, TimestampType, None, primaryIsDatetime64 = true))
  }

  @Test def aggregatesCompileAndNormalize(): Unit = {
    assertEquals(Some("SUM(DISTINCT `x`)"), SqlHelpers.compileAggregate(new Sum(Expressions.column("x"), true)))
    // COUNT over a text-coerced column counts toString of it.
    assertEquals(Some("COUNT(toString(`x`))"), SqlHelpers.compileAggregate(new Count(Expressions.column("x"), false), Set("x")))
    assertEquals(Some("COUNT(*)"), SqlHelpers.compileAggregate(new CountStar()))
    // A nested column name such as a.b isn't compiled.
    assertEquals(None, SqlHelpers.compileAggregate(new Max(Expressions.column("a.b"))))

    // Matching ignores case, backticks and spaces, and returns the candidate as written; DISTINCT
    // and avg never match here.
    assertEquals(Some("SUM( y )"), SqlHelpers.findEquivalentNormalizedAggregate("sum(`x`)", Seq("COUNT(x)", "SUM( y )", "SUM(z)")))
    assertEquals(None, SqlHelpers.findEquivalentNormalizedAggregate("sum(DISTINCT x)", Seq("SUM(x)")))
    assertEquals(None, SqlHelpers.findEquivalentNormalizedAggregate("avg(x)", Seq("AVG(x)")))
  }
}
