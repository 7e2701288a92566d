/*
 * Translates Spark V2 pushdown expressions (predicates, aggregates and literal values) into
 * ClickHouse SQL text, and decodes ClickHouse records and values back into Spark internal rows or
 * plain JVM values. Predicates go through compilePredicate, which tries a fixed order of operand
 * shapes for each comparison and hands literals to compileValue. Every result is an Option, so
 * anything untranslatable becomes None and drops out of the AND list that compilePredicates
 * builds. Decoding runs from decode through clickHouseToSparkInternalUnsafe for each field, and
 * array and map elements are re-wrapped as ClickHouse values before recursing. Timestamps are
 * epoch microseconds, formatted in the implicit ZoneId and cut to whole seconds unless
 * primaryIsDatetime64 is set.
 */
package io.valrivio.connectors.util

import scala.util.chaining._
import scala.util.control.NonFatal

import com.clickhouse.data.value._
import com.clickhouse.data.value.array.ClickHouseByteArrayValue
import com.clickhouse.data.{ClickHouseRecord, ClickHouseValue}
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.util.{ArrayBasedMapData, ArrayData}
import org.apache.spark.sql.connector.expressions._
import org.apache.spark.sql.connector.expressions.aggregate._
import org.apache.spark.sql.connector.expressions.filter.{And => V2And, Not => V2Not, Or => V2Or, _}
import org.apache.spark.sql.internal.connector.ToStringSQLBuilder
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String
import com.google.common.net.InetAddresses

import java.math.BigInteger
import java.net.Inet6Address
import java.sql.Timestamp
import java.time._
import java.time.temporal.ChronoUnit
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeUnit._

import io.valrivio.connectors.errors.{ClickHouseToSparkDecodeException, ClickHouseToSparkInternalDecodeException}
import io.valrivio.connectors.spark.SparkTypes
import io.valrivio.connectors.types.{ConcreteType, ArrayType => HdxArrayType, StructType => HdxStructType, TimestampType => HdxTimestampType}
import io.valrivio.connectors.util.implicits._
import io.valrivio.connectors.util.Utils.{TimestampLiteralArray, TimestampStringLiteral, dateTimeFmt, legacyDateFmt, legacyDateTimeFmt}

/**
 * Holds no state of its own, so the companion object below can extend it and expose every helper
 * statically; Logging supplies logError, logWarning, logDebug and logInfo.
 */
trait SqlHelpers extends Logging {
  /**
   * Convenience overload that passes no text-coerced and no indexed columns.
   */
  def compilePredicate(predicate: Predicate,
                       primaryIsDatetime64: Boolean,
                       sparkSchema: StructType,
                       hdxSchema: HdxStructType)
                      (implicit tz: ZoneId): Option[String] = {
    compilePredicate(predicate, primaryIsDatetime64, sparkSchema, hdxSchema, Set.empty[String])
  }

  /**
   * Convenience overload that passes no indexed columns.
   */
  def compilePredicate(predicate: Predicate,
                       primaryIsDatetime64: Boolean,
                       sparkSchema: StructType,
                       hdxSchema: HdxStructType,
                       textCoercedCols: Set[String])
                      (implicit tz: ZoneId): Option[String] = {
    compilePredicate(predicate, primaryIsDatetime64, sparkSchema, hdxSchema, textCoercedCols, Set.empty[String])
  }

  /**
   * Returns Some(boolean SQL) when the whole predicate can be expressed, or None otherwise.
   * Columns named in textCoercedCols are compared through toString(), and string matches on
   * columns in indexedCols are emitted as LIKE patterns instead of function calls.
   */
  def compilePredicate(predicate: Predicate,
                       primaryIsDatetime64: Boolean,
                       sparkSchema: StructType,
                       hdxSchema: HdxStructType,
                       textCoercedCols: Set[String],
                       indexedCols: Set[String])
                      (implicit tz: ZoneId): Option[String] = {
    /**
     * Quotes `describe` with backticks, and wraps it with `toString()` if it's one of the textCoercedCols
     */
    def colSql(describe: String, textCoercedCols: Set[String]): String = {
      // For example, describe "msg" with "msg" in textCoercedCols yields toString(`msg`); the
      // membership test strips backticks, so "`msg`" matches as well.
      val quoted = describe.quoteIfNotQuoted('`')
      if (textCoercedCols.contains(describe.unquote('`'))) {
        // this column has been coerced to text, so we need to coerce it back to compare to our input string
        s"toString($quoted)"
      } else {
        quoted
      }
    }

    /**
     * Push down a string-matching predicate as either a function call or LIKE expression, based on whether the column
     * is indexed, and whether it's already been converted to a String for some other compatibility reason.
     *
     * @param fnSql   should return an expression that will evaluate to a boolean, such as `startsWith(foo, 'bar')`
     * @param likeSql should return an expression that will evaluate to a boolean, given a SQL LIKE pattern
     */
    def stringMatch(attr: NamedReference,
                    value: String,
                    fnSql: (String, String) => String,
                    likeSql: (String, String) => String,
                    indexedCols: Set[String],
                    textCoercedCols: Set[String]): String = {
      val col = colSql(attr.describe(), textCoercedCols)
      val name = attr.describe().unquote('`')
      // A text-coerced column is already wrapped in toString(), so it takes the function path just
      // like an unindexed column.
      if (indexedCols.contains(name) && !textCoercedCols.contains(name)) {
        // no string function can use the index, but LIKE can
        likeSql(col, escapeLikePattern(value))
      } else {
        // Same input on an unindexed column gives startsWith(`name`, 'a_b'); the value is only
        // quote-escaped here because no LIKE metacharacters apply.
        fnSql(col, escapeSql(value))
      }
    }

    // Constant predicates compile to tautologies so they can still be combined inside AND/OR.
    predicate match {
      case _: AlwaysTrue => Some("1=1")
      case _: AlwaysFalse => Some("1=0")
      case _ => predicate.name() match {
          // Case order matters: the timestamp-cast-with-string shape is tried first, then any cast
          // with a literal, then a bare column with a literal. Any other operand layout, such as
          // literal on the left, yields None.
          case "=" => (predicate.children()(0), predicate.children()(1), sparkSchema) match {
            // The string literal is emitted quoted as-is against the uncast column, so no CAST
            // wraps the column here.
            case CastWithNamedRefTimestampAndTimeString(lhs, rhs) => Some(s"$lhs = '${escapeSql(rhs)}'")
            case CastWithNamedRefAndLiteral(col: String, lhs: String, literal: Literal[_]) =>
              // unquote is needed because CastWithNamedRefAndLiteral returns the backtick-quoted
              // name for non-array literals; StructType.apply throws if the field is missing.
              val sparkType = sparkSchema(col.unquote('`')).dataType
              val hdxType = hdxSchema.getFieldType(col.unquote('`'))
              Some(s"$lhs = ${compileValue(literal.value(), sparkType, hdxType, primaryIsDatetime64)}")
            // Plain column compared with a literal; the hdx type lets compileValue render
            // timestamp arrays with the right precision.
            case (attr: NamedReference, literal: Literal[_], _) =>
              val sparkType = sparkSchema(attr.describe()).dataType
              val hdxType = hdxSchema.getFieldType(attr.describe())
              val rhs = compileValue(literal.value(), sparkType, hdxType, primaryIsDatetime64)
              Some(s"${colSql(attr.describe(), textCoercedCols)} = $rhs")
            case _ =>
              None
          }

          // Null-safe equality: the expansion is true when both sides are non-null and equal, or
          // when both are null, and false in every other case.
          case "<=>" => (predicate.children()(0), predicate.children()(1), sparkSchema) match {
            case CastWithNamedRefTimestampAndTimeString(lhs, rhs) =>
              val (col, value) = (lhs, s"'${escapeSql(rhs)}'")
              // Safe to treat the arguments as idempotent here; escapeSql doesn't have side effects
              Some(s"(NOT ($col != $value OR $col IS NULL OR $value IS NULL) OR ($col IS NULL AND $value IS NULL))")
            // Here the null checks are written against the returned column name, while the
            // inequality uses the CAST expression.
            case CastWithNamedRefAndLiteral(col: String, lhs: String, literal: Literal[_]) =>
              val sparkType = sparkSchema(col.unquote('`')).dataType
              val hdxType = hdxSchema.getFieldType(col.unquote('`'))
              val value = compileValue(literal.value(), sparkType, hdxType, primaryIsDatetime64)
              Some(s"(NOT ($lhs != $value OR $col IS NULL OR $value IS NULL) OR ($col IS NULL AND $value IS NULL))")
            case (attr: NamedReference, literal: Literal[_], _) =>
              val sparkType = sparkSchema(attr.describe()).dataType
              val hdxType = hdxSchema.getFieldType(attr.describe())
              val col = colSql(attr.describe(), textCoercedCols)
              val value = compileValue(literal.value(), sparkType, hdxType, primaryIsDatetime64)
              Some(s"(NOT ($col != $value OR $col IS NULL OR $value IS NULL) OR ($col IS NULL AND $value IS NULL))")
            case _ =>
              None
          }
          // The four ordering operators below follow the same three operand shapes as "=",
          // differing only in the operator written out.
          case "<" => (predicate.children()(0), predicate.children()(1), sparkSchema) match {
            case CastWithNamedRefTimestampAndTimeString(lhs, rhs) => Some(s"$lhs < '${escapeSql(rhs)}'")
            case CastWithNamedRefAndLiteral(col: String, lhs: String, literal: Literal[_]) =>
              val sparkType = sparkSchema(col.unquote('`')).dataType
              val hdxType = hdxSchema.getFieldType(col.unquote('`'))
              Some(s"$lhs < ${compileValue(literal.value(), sparkType, hdxType, primaryIsDatetime64)}")
            case (attr: NamedReference, literal: Literal[_], _) =>
              val sparkType = sparkSchema(attr.describe()).dataType
              val hdxType = hdxSchema.getFieldType(attr.describe())
              val rhs = compileValue(literal.value(), sparkType, hdxType, primaryIsDatetime64)
              Some(s"${colSql(attr.describe(), textCoercedCols)} < $rhs")
            case _ =>
              None
          }
          case ">" => (predicate.children()(0), predicate.children()(1), sparkSchema) match {
            case CastWithNamedRefTimestampAndTimeString(lhs, rhs) => Some(s"$lhs > '${escapeSql(rhs)}'")
            case CastWithNamedRefAndLiteral(col: String, lhs: String, literal: Literal[_]) =>
              val sparkType = sparkSchema(col.unquote('`')).dataType
              val hdxType = hdxSchema.getFieldType(col.unquote('`'))
              Some(s"$lhs > ${compileValue(literal.value(), sparkType, hdxType, primaryIsDatetime64)}")
            case (attr: NamedReference, literal: Literal[_], _) =>
              val sparkType = sparkSchema(attr.describe()).dataType
              val hdxType = hdxSchema.getFieldType(attr.describe())
              val rhs = compileValue(literal.value(), sparkType, hdxType, primaryIsDatetime64)
              Some(s"${colSql(attr.describe(), textCoercedCols)} > $rhs")
            case _ => None
          }
          case "<=" => (predicate.children()(0), predicate.children()(1), sparkSchema) match {
            case CastWithNamedRefTimestampAndTimeString(lhs, rhs) => Some(s"$lhs <= '${escapeSql(rhs)}'")
            case CastWithNamedRefAndLiteral(col: String, lhs: String, literal: Literal[_]) =>
              val sparkType = sparkSchema(col.unquote('`')).dataType
              val hdxType = hdxSchema.getFieldType(col.unquote('`'))
              Some(s"$lhs <= ${compileValue(literal.value(), sparkType, hdxType, primaryIsDatetime64)}")
            case (attr: NamedReference, literal: Literal[_], _) =>
              val sparkType = sparkSchema(attr.describe()).dataType
              val hdxType = hdxSchema.getFieldType(attr.describe())
              val rhs = compileValue(literal.value(), sparkType, hdxType, primaryIsDatetime64)
              Some(s"${colSql(attr.describe(), textCoercedCols)} <= $rhs")
            case _ => None
          }
          case ">=" => (predicate.children()(0), predicate.children()(1), sparkSchema) match {
            case CastWithNamedRefTimestampAndTimeString(lhs, rhs) => Some(s"$lhs >= '${escapeSql(rhs)}'")
            case CastWithNamedRefAndLiteral(col: String, lhs: String, literal: Literal[_]) =>
              val sparkType = sparkSchema(col.unquote('`')).dataType
              val hdxType = hdxSchema.getFieldType(col.unquote('`'))
              Some(s"$lhs >= ${compileValue(literal.value(), sparkType, hdxType, primaryIsDatetime64)}")
            case (attr: NamedReference, literal: Literal[_], _) =>
              val sparkType = sparkSchema(attr.describe()).dataType
              val hdxType = hdxSchema.getFieldType(attr.describe())
              val rhs = compileValue(literal.value(), sparkType, hdxType, primaryIsDatetime64)
              Some(s"${colSql(attr.describe(), textCoercedCols)} >= $rhs")
            case _ => None
          }
          // Nullness is tested on the quoted column alone; textCoercedCols are not applied, so no
          // toString() wrap is added.
          case "IS_NULL" => predicate.children()(0) match {
            case attr: NamedReference => Some(s"${attr.describe().quoteIfNotQuoted('`')} IS NULL")
            case _ => None
          }
          case "IS_NOT_NULL" => predicate.children()(0) match {
            case attr: NamedReference => Some(s"${attr.describe().quoteIfNotQuoted('`')} IS NOT NULL")
            case _ => None
          }
          // The pattern-side lambdas append % wildcards only after the value has passed through
          // escapeLikePattern.
          case "STARTS_WITH" => (predicate.children()(0), predicate.children()(1)) match {
            case (attr: NamedReference, lit: Literal[_]) =>
              Some(stringMatch(
                  attr,
                  lit.value().toString,
                  (col, lit) => s"startsWith($col, '$lit')",
                  (col, pat) => s"$col LIKE '$pat%'",
                  indexedCols,
                  textCoercedCols,
              ))
            case _ => None
          }
          case "ENDS_WITH" => (predicate.children()(0), predicate.children()(1)) match {
            case (attr: NamedReference, lit: Literal[_]) =>
              Some(stringMatch(
                attr,
                lit.value().toString,
                (col, lit) => s"endsWith($col, '$lit')",
                (col, pat) => s"$col LIKE '%$pat'",
                indexedCols,
                textCoercedCols,
              ))
            case _ => None
          }
          case "CONTAINS" => (predicate.children()(0), predicate.children()(1)) match {
            case (attr: NamedReference, lit: Literal[_]) =>
              Some(stringMatch(
                attr,
                lit.value().toString,
                (col, lit) => s"position($col, '$lit') > 0",
                (col, pat) => s"$col LIKE '%$pat%'",
                indexedCols,
                textCoercedCols,
              ))
            case _ => None
          }
          // Only the first child is inspected for the column shape; every later child is a value
          // that compileInValues must turn into SQL.
          case "IN" => predicate.children().head match {
            case CastWithNamedRef(namedRef, dataType) =>
              val values = compileInValues(predicate, dataType, primaryIsDatetime64)
              // An empty result means at least one value was not a literal, so the whole IN cannot
              // be pushed down.
              if (values.isEmpty) None
              else {
                val expressions = predicate.children().tail
                val expr = expressions match {
                  // When every value is a timestamp literal and the column is a Spark
                  // TimestampType field, the column is compared uncast against the rendered
                  // timestamp strings.
                  case TimestampLiteralArray(_) if findTimeColumn(namedRef, sparkSchema).isDefined =>
                    namedRef.describe().quoteIfNotQuoted('`')
                  case _ =>
                    // Otherwise the column is cast to the ClickHouse name of the cast's Spark
                    // type, so the values compiled with that same type compare like for like.
                    val hdxType = SparkTypes.sparkToCore(dataType)
                    val chType = hdxType.toClickHouseName
                    s"CAST(${namedRef.describe().quoteIfNotQuoted('`')} AS $chType)"
                }

                Some(s"$expr IN (${values.mkString(", ")})")
              }
            case attr: NamedReference =>
              // The value type comes from the column's schema entry, not from any cast.
              val values = compileInValues(predicate, sparkSchema(attr.describe()).dataType, primaryIsDatetime64)
              if (values.nonEmpty) {
                Some(s"${colSql(attr.describe(), textCoercedCols)} IN (${values.mkString(", ")})")
              } else {
                None
              }
            case _ => None
          }
          case _ =>
            // Logical operators recurse with the same schemas and column sets, so nested
            // comparisons get identical treatment.
            predicate match {
              case not: V2Not =>
                // Parenthesised twice so the negated expression keeps its precedence when it is
                // embedded in a larger clause.
                compilePredicate(not.child(), primaryIsDatetime64, sparkSchema, hdxSchema, textCoercedCols, indexedCols).map(p => s"(NOT ($p))")
              case or: V2Or =>
                val disjuncts = Seq(or.left(), or.right()).flatMap(predicate => compilePredicate(predicate, primaryIsDatetime64, sparkSchema, hdxSchema, textCoercedCols, indexedCols))
                // Both sides must compile; for example, if only the left of an OR translates,
                // flatMap leaves one element and the whole OR becomes None.
                if (disjuncts.size == 2) {
                  Some(disjuncts.map(p => s"($p)").mkString(" OR "))
                } else {
                  None
                }
              case and: V2And =>
                val conjuncts = Seq(and.left(), and.right()).flatMap(predicate => compilePredicate(predicate, primaryIsDatetime64, sparkSchema, hdxSchema, textCoercedCols, indexedCols))
                // AND is handled the same way: one untranslatable side makes the whole conjunction
                // None rather than pushing only half of it.
                if (conjuncts.size == 2) {
                  Some(conjuncts.map(p => s"($p)").mkString(" AND "))
                } else {
                  None
                }
              case _ => None
            }
        }
    }
  }

  // Matches a cast timestamp column compared with a timestamp string literal
  private object CastWithNamedRefTimestampAndTimeString {
    /**
     * The schema is part of the tuple so the column can be checked as a Spark TimestampType field;
     * that field's name is returned backtick-quoted with the raw string value.
     */
    def unapply(tup: (Expression, Expression, StructType)): Option[(String, String)] = tup match {
      case (CastWithNamedRef(namedRef, _), TimestampStringLiteral(value, _), schema) =>
        findTimeColumn(namedRef, schema).map(_.name.quoteIfNotQuoted('`') -> value)
      case _ => None
    }
  }

  // Matches a cast applied directly to a column reference
  private object CastWithNamedRef {
    /**
     * Only a Cast whose direct child is a column reference matches; a cast over any other
     * expression returns None.
     */
    def unapply(expr: Expression): Option[(NamedReference, DataType)] = expr match {
      case cast: Cast => cast.expression() match {
        case namedRef: NamedReference => Some((namedRef, cast.dataType()))
        case _ => None
      }
      case _ => None
    }
  }

  /**
   * Requires an exact name match with describe() and exactly TimestampType, so a TimestampNTZType
   * column never matches.
   */
  private def findTimeColumn(col: NamedReference, schema: StructType) = {
    schema.find(f => f.name == col.describe && f.dataType == TimestampType)
  }

  // Yields (column name, left operand SQL, literal) for a cast column compared with a literal
  private object CastWithNamedRefAndLiteral {
    def unapply(triple: (Expression, Expression, StructType)): Option[(String, String, Literal[_])] = triple match {
      // Array literals keep the bare, unquoted column name as the left operand, with no CAST and
      // no backticks, so the array is compared directly.
      case (CastWithNamedRef(namedRef, _), literal: Literal[_], _) if literal.value().isInstanceOf[ArrayData] =>
        val columnName = namedRef.describe()
        Some((columnName, columnName, literal))
      case (CastWithNamedRef(namedRef, dataType), literal: Literal[_], _) =>
        val col = namedRef.describe().quoteIfNotQuoted('`')
        // Example: cast(`x` AS long) against a literal yields ("`x`", "CAST(`x` AS <ClickHouse
        // name of long>)", literal).
        Some((col, s"CAST($col AS ${SparkTypes.sparkToCore(dataType).toClickHouseName})", literal))
      case _ => None
    }
  }

  private def compileInValues(pred: Predicate, sparkDataType: DataType, primaryIsDatetime64: Boolean)
                             (implicit tz: ZoneId): Array[Any] = {
    // Fails fast if the caller passes anything but an IN predicate.
    assert(pred.name() == "IN", s"Expected 'IN' predicate, got '${pred.name()}'")

    val valueOpts = pred.children().tail.map {
      // No Valrivio type is passed, so the HDX timestamp-array branches of compileValue never
      // apply to IN values.
      case lit: Literal[_] => Some(compileValue(lit.value(), sparkDataType, None, primaryIsDatetime64))
      // A non-literal value is logged and marked None, which empties the whole result below.
      case x =>
        logError(s"Unexpected non-literal IN value: $x (of ${x.getClass})")
        None
    }

    // IN (x, y, z...) is also a boolean predicate, so any of its values that aren't supported means we can't push it down
    if (valueOpts.forall(_.isDefined)) {
      valueOpts.flatten
    } else {
      Array[Any]()
    }
  }

  def compilePredicates(predicates: Seq[Predicate],
                        primaryIsDatetime64: Boolean,
                        sparkSchema: StructType,
                        hdxSchema: HdxStructType)
                       (implicit tz: ZoneId): String = {
    compilePredicates(predicates, primaryIsDatetime64, sparkSchema, hdxSchema, Set.empty[String])
  }

  def compilePredicates(predicates: Seq[Predicate],
                        primaryIsDatetime64: Boolean,
                        sparkSchema: StructType,
                        hdxSchema: HdxStructType,
                        textCoercedCols: Set[String])
                       (implicit tz: ZoneId): String = {
    compilePredicates(predicates, primaryIsDatetime64, sparkSchema, hdxSchema, textCoercedCols, Set.empty[String])
  }

  /**
   * Each predicate compiles on its own; those that return None are dropped, and the rest are
   * parenthesised and joined with AND.
   */
  def compilePredicates(predicates: Seq[Predicate],
                        primaryIsDatetime64: Boolean,
                        sparkSchema: StructType,
                        hdxSchema: HdxStructType,
                        textCoercedCols: Set[String],
                        indexedCols: Set[String])
                       (implicit tz: ZoneId): String = {
    // Example: [a = 1, unsupported, b > 2] yields "(`a` = 1) AND (`b` > 2)", and an empty or fully
    // unsupported list yields "".
    predicates.flatMap { p =>
      compilePredicate(p, primaryIsDatetime64, sparkSchema, hdxSchema, textCoercedCols, indexedCols)
    }.map { p =>
      s"($p)"
    }.mkString(" AND ")
  }

  /**
   * Doubles backslashes, then single quotes, for use inside a single-quoted literal; for example
   * O'Brien becomes O''Brien and a\b becomes a\\b.
   */
  def escapeSql(value: String): String = value.replace("\\", "\\\\").replace("'", "''")

  /**
   * Escape LIKE pattern metacharacters so they match literally, then quote for SQL output.
   *
   * ClickHouse LIKE metacharacters: `%` (any string), `_` (any char), `\` (escape).
   */
  def escapeLikePattern(value: String): String = {
    // Each LIKE metacharacter gets two backslashes because the string-literal parse consumes one
    // layer and LIKE consumes the next. For example 50%_off becomes 50\\%\\_off, which LIKE reads
    // as the literal 50%_off.
    value.flatMap {
      case '\\' => "\\\\\\\\"      // \ -> \\
      case '%'  => "\\\\%"         // % -> \%
      case '_'  => "\\\\_"         // _ -> \_
      case '\'' => "''"            // ' -> ''
      case c    => c.toString
    }
  }

  /**
   * Renders a Spark literal as ClickHouse SQL text. The hdx type matters only for arrays of
   * timestamp micros, and primaryIsDatetime64 decides whether sub-second precision is kept.
   */
  def compileValue(value: Any, sparkDataType: DataType, hdxDataType: Option[ConcreteType], primaryIsDatetime64: Boolean)
                  (implicit tz: ZoneId): Any = {
    // isArrayElement is true only while recursing into array data, which is the only place the
    // toDateTime and toDateTime64 wrappers are used.
    def compileValueInternal(value: Any,
                             sparkDataType: Option[DataType],
                             hdxDataType: Option[ConcreteType],
                             primaryIsDatetime64: Boolean,
                             isArrayElement: Boolean)
                            (implicit tz: ZoneId): Any =
      (value, sparkDataType, hdxDataType) match {
        case (str: String, _, _) => s"'${escapeSql(str)}'"
        case (utf8: UTF8String, _, _) => s"'${escapeSql(utf8.toString)}'"
        // Example: 12:00:00.750Z with primaryIsDatetime64 false is truncated to 12:00:00 before
        // formatting in tz.
        case (i: Instant, _, _) =>
          if (primaryIsDatetime64) {
            s"'${Utils.dateTimeFmt.withZone(tz).format(i)}'"
          } else {
            s"'${Utils.dateTimeFmt.withZone(tz).format(i.truncatedTo(ChronoUnit.SECONDS))}'"
          }
        case (ts: Timestamp, _, _) =>
          if (primaryIsDatetime64) {
            s"'${legacyDateTimeFmt.format(ts)}'"
          } else {
            // Drops the milliseconds through integer division; for example getTime 1234567 becomes
            // 1234000.
            s"'${legacyDateTimeFmt.format(new Timestamp((ts.getTime / 1000) * 1000))}'"
          }
        case (ldt: LocalDateTime, _, _) =>
          if (primaryIsDatetime64) {
            s"'${dateTimeFmt.format(ldt)}'"
          } else {
            s"'${dateTimeFmt.format(ldt.truncatedTo(ChronoUnit.SECONDS))}'"
          }
        case (date: java.sql.Date, _, _) => s"'${legacyDateFmt.format(date)}'"
        case (date: LocalDate, _, _) => s"'${Utils.dateFmt.format(date)}'"
        // A precision-0 hdx timestamp inside an array becomes toDateTime(...) at whole-second
        // resolution.
        case (micros: Long, _, Some(tt: HdxTimestampType)) if tt.precision == 0 && isArrayElement =>
          s"toDateTime('${longToDateTimeString(micros)}')"
        case (micros: Long, _, Some(tt: HdxTimestampType)) if isArrayElement =>
          // Other precisions pass that precision to toDateTime64; the string itself carries at
          // most milliseconds, because longToDateTime64String converts through millis.
          s"toDateTime64('${longToDateTime64String(micros)}',${tt.precision})"
        // A top-level long is treated as micros only when the Spark type is TimestampType; any
        // other long falls through to toString.
        case (micros: Long, Some(TimestampType), _) => toTimeFormatString(micros, primaryIsDatetime64)
        // Needs both a Spark ArrayType and an hdx array type, and each element is compiled with
        // its element types. For example, ints 1 and 2 render as array(1,2).
        case (data: ArrayData, Some(ArrayType(et, _)), Some(hat: HdxArrayType)) =>
          val ht = hat.elementType
          data.array.map(compileValueInternal(_, Some(et), Some(ht), primaryIsDatetime64, true)).mkString("array(", ",", ")")
        // Null is matched after every typed case because a null value matches none of the typed
        // patterns above.
        case (null, _, _) => "NULL"
        case (value, _, _) => value.toString
      }

    // Entry point for a single value, which is therefore never treated as an array element.
    compileValueInternal(value, Some(sparkDataType), hdxDataType, primaryIsDatetime64, false)
  }

  /**
   * Convenience overload that passes no text-coerced columns.
   */
  def compileAggregate(aggFunction: AggregateFunc): Option[String] = {
    compileAggregate(aggFunction, Set.empty[String])
  }

  /**
   * Returns None for any aggregate other than MIN, MAX, COUNT, SUM or COUNT(*), and for any column
   * that is not a single-part reference.
   */
  def compileAggregate(aggFunction: AggregateFunc, textCoercedCols: Set[String]): Option[String] = {
    // Quotes `name` with backticks, and wraps it with `toString()` if it's one of the textCoercedCols
    def colSql(name: String, textCoercedCols: Set[String]): String = {
      val quoted = name.quoteIfNotQuoted('`')
      if (textCoercedCols.contains(name.unquote('`'))) {
        s"toString($quoted)"
      } else {
        quoted
      }
    }

    // Logged before matching, so unsupported aggregates also leave a trace at debug level.
    log.debug(s"Compiling spark SQL aggregator expression to clickhouse SQL: ${aggFunction.describe()}")

    aggFunction match {
      case min: Min =>
        min.column() match {
          // Nested references such as a.b have more than one field name and are not pushed down.
          case na: NamedReference if na.fieldNames().length == 1 => Some(s"MIN(${colSql(na.fieldNames.head, textCoercedCols)})")
          case _ => None
        }
      case max: Max =>
        max.column() match {
          case na: NamedReference if na.fieldNames().length == 1 => Some(s"MAX(${colSql(na.fieldNames.head, textCoercedCols)})")
          case _ => None
        }
      case count: Count =>
        count.column() match {
          case na: NamedReference if na.fieldNames().length == 1 =>
            // Example: distinct count over text-coerced column a yields COUNT(DISTINCT
            // toString(`a`)).
            Some(s"COUNT(${if (count.isDistinct) "DISTINCT " else ""}${colSql(na.fieldNames.head, textCoercedCols)})")
          case _ => None
        }
      case sum: Sum =>
        sum.column() match {
          case na: NamedReference if na.fieldNames().length == 1 =>
            Some(s"SUM(${if (sum.isDistinct) "DISTINCT " else ""}${colSql(na.fieldNames.head, textCoercedCols)})")
          case _ => None
        }
      case _: CountStar =>
        Some("COUNT(*)")
      case _ =>
        None
    }
  }

  /**
   * Maps an aggregate's SQL text to a coarse key that ignores the column, case, whitespace and
   * backticks.
   */
  def normalizeAggregate(agg: String): Option[String] = {
    // Example: "count( DISTINCT `x` )" becomes COUNT(DISTINCTX), which matches the first branch
    // and returns COUNT(DISTINCT).
    val normalized = agg.toUpperCase.replaceAll("\\s+", "").replaceAll("`", "")
    // The DISTINCT prefixes are tested before the plain ones, because COUNT(DISTINCT also starts
    // with COUNT(; COUNT(*) maps to COUNT().
    if (normalized.startsWith("COUNT(DISTINCT")) {
      Some("COUNT(DISTINCT)")

    } else if (normalized.startsWith("COUNT(")) {
      Some("COUNT()")

    } else if (normalized.startsWith("SUM(DISTINCT")) {
      Some("SUM(DISTINCT)")

    } else if (normalized.startsWith("SUM(")) {
      Some("SUM()")

    } else if (normalized.startsWith("MIN(")) {
      Some("MIN()")

    } else if (normalized.startsWith("MAX(")) {
      Some("MAX()")

    } else {
      None
    }
  }

  def findEquivalentNormalizedAggregate(aggregate: String, possibleEquivalents: Seq[String]): Option[String] = {
    // Function.unlift turns normalizeAggregate into a partial function defined only where it
    // returns Some, so strings with no normalized form are never matched.
    possibleEquivalents.view.findEquivalent(aggregate)(Function.unlift(normalizeAggregate))
  }

  /**
   * Builds one InternalRow per record, with field i decoded by the schema's type at position i.
   * Extra record columns beyond the schema are ignored, and missing trailing ones become null.
   */
  def decode(record: ClickHouseRecord, schema: StructType): InternalRow = {
    val columnsFromRecord: Seq[Any] = schema.view
      .take(record.size)
      .zipWithIndex
      .map {
        case (sparkField, i) =>
          try {
            // Any non-fatal decoding failure is logged with the field name, type and index, then
            // rethrown as ClickHouseToSparkDecodeException, so no partial row is produced.
            clickHouseToSparkInternalUnsafe(record.getValue(i), sparkField.dataType, sparkField.nullable)
          } catch {
            case NonFatal(e) =>
              // Rendering the raw value can itself fail, so it has its own guard to keep the
              // original exception as the cause.
              val clickHouseValue = try {
                record.getValue(i).toString
              } catch {
                case NonFatal(_) => "<unavailable>"
              }
              val errorMessage = s"Error decoding field: ${sparkField.name} as spark type: ${sparkField.dataType} at index: $i (from CH value: $clickHouseValue). Returning null instead."
              logError(errorMessage, e)
              throw new ClickHouseToSparkDecodeException(errorMessage, e)
          }
      }
      .toSeq

    // If not enough columns were returned by CH, fill the rest in SparkSQL with nulls.
    val nullFillingColumns = Seq.fill(schema.length - record.size())(null).tap(nulledFields => {
      if (nulledFields.nonEmpty) {
        logWarning(s"""Spark expected a result with ${schema.length} fields, but Valrivio returned a record with ${record.size()}.
               |Using `null` for the final ${nulledFields.length} field[s]: ${schema.drop(record.size()).map(_.name).mkString("{", ",", "}")}.""".stripMargin.replace('\n', ' ').trim)
      }
    })
    // Decoded columns come first, so the nulls always occupy the trailing positions.
    InternalRow.fromSeq(columnsFromRecord ++ nullFillingColumns)
  }

  @throws[ClickHouseToSparkInternalDecodeException]
  protected[this] def clickHouseToSparkInternalUnsafe(value: ClickHouseValue, sparkType: DataType, sparkTypeIsNullable: Boolean): Any = {
    // Null is returned only when Spark allows null and the ClickHouse value is both nullable and
    // null or empty; otherwise the typed conversion below runs.
    if (sparkTypeIsNullable && value.isNullOrEmpty && value.isNullable) {
      null
    } else {
      sparkType match {
        case BooleanType => value.asBoolean
        case ByteType => value.asByte
        case ShortType => value.asShort
        case IntegerType => value.asInteger
        case LongType => value.asLong
        case FloatType => value.asFloat
        case DoubleType => value.asDouble
        // The decimal is rebuilt with the Spark field's own precision and scale.
        case dt: DecimalType => org.apache.spark.sql.types.Decimal(value.asBigDecimal(), dt.precision, dt.scale)
        case TimestampType => value match {
          case _: ClickHouseDateValue =>
            val date = value.asDate()
            // Date values are widened to midnight micros, for example epoch day 1 becomes
            // 86_400_000_000.
            if (date == null) null else DAYS.toMicros(date.toEpochDay)
          case _ =>
            val instant = value.asInstant()
            // Seconds and nanoseconds are converted separately and summed, for example 1 s and
            // 500_000_000 ns give 1_500_000 micros.
            if (instant == null) null else SECONDS.toMicros(instant.getEpochSecond) + NANOSECONDS.toMicros(instant.getNano)
        }
        case StringType =>
          value match {
            // IPv6 values get a canonical text form of their own; every other value, null-or-empty
            // IPv6 included, uses asString.
            case ipv6: ClickHouseIpv6Value if !ipv6.isNullOrEmpty =>
              UTF8String.fromString(canonicalIpv6Text(ipv6.getValue.getAddress))
            case _ =>
              UTF8String.fromString(value.asString)
          }
        case DateType =>
          val date = value.asDate()
          // Spark DateType is stored internally as the epoch day count in an Int.
          if (date == null) null else date.toEpochDay.toInt
        case BinaryType => value.asBinary()
        case ArrayType(et, elementTypeIsNullable) =>
          value match {
            case stringValue: ClickHouseStringValue =>
              // A string value holds the array in text form, e.g. `[1, 2, 3]`
              val stringContent = stringValue.asString()
              if (stringContent.startsWith("[") && stringContent.endsWith("]")) {
                // Elements are split on commas and trimmed; for example "[1, 2, 3]" with
                // IntegerType gives the Ints 1, 2 and 3.
                val elements = stringContent.stripPrefix("[").stripSuffix("]").split(",").map(_.trim)
                val convertedArray = elements.map { str =>
                  et match {
                    case StringType => UTF8String.fromString(str)
                    case dt => convertStringToType(str, dt)
                  }
                }
                ArrayData.toArrayData(convertedArray)
              } else {
                // Otherwise wrap the single value in an array
                val convertedValue = convertStringToType(stringContent, et)
                ArrayData.toArrayData(Array(convertedValue))
              }

            case _ =>
              val array = value.asArray()
              logDebug(s"Converting clickhouse-internal array $array to spark-internal ArrayData")
              // Each raw element is re-wrapped as a ClickHouse value so the same conversion rules
              // apply recursively, using the element's own nullability.
              val convertedArray = array.map(x => clickHouseInternalToSparkInternalUnsafe(x, et, elementTypeIsNullable))
              ArrayData.toArrayData(convertedArray)
          }

        case MapType(kt, vt, valueTypeIsNullable) =>
          // Keys are decoded as non-nullable, so a null key never takes the null shortcut; values
          // use the map type's value nullability.
          ArrayBasedMapData(value.asMap,
            k => clickHouseInternalToSparkInternalUnsafe(k, kt, sparkTypeIsNullable = false),
            v => clickHouseInternalToSparkInternalUnsafe(v, vt, valueTypeIsNullable))
        case _ => throw new ClickHouseToSparkInternalDecodeException(s"Unsupported Spark type $sparkType")
      }
    }
  }

  // Renders IPv4-mapped and IPv4-compatible addresses with a dotted IPv4 tail, anything else in Guava's canonical form
  @throws[Exception]
  private def canonicalIpv6Text(bytes: Array[Byte]): String = {
    // A signed byte -1 is 0xff, so this tests for ten zero bytes followed by ff ff, the
    // IPv4-mapped prefix.
    val v4Mapped = bytes.take(10).forall(_ == 0) && bytes(10) == -1 && bytes(11) == -1
    // Requires bytes 12 or 13 to be non-zero, so ::1 and :: are not treated as IPv4-compatible and
    // go to Guava instead.
    val v4Compatible = bytes.take(12).forall(_ == 0) && (bytes(12) != 0 || bytes(13) != 0)
    if (v4Mapped) {
      s"::ffff:${bytes(12) & 0xff}.${bytes(13) & 0xff}.${bytes(14) & 0xff}.${bytes(15) & 0xff}"
    } else if (v4Compatible) {
      s"::${bytes(12) & 0xff}.${bytes(13) & 0xff}.${bytes(14) & 0xff}.${bytes(15) & 0xff}"
    } else {
      // Assumes a 16-byte address, since the indexes above read up to byte 15.
      InetAddresses.toAddrString(Inet6Address.getByAddress(null, bytes, null))
    }
  }

  /**
   * Wraps a raw array or map element into a ClickHouse value by updating a typed null of the
   * matching kind. Null becomes the shared empty value, and Inet6Address becomes an IPv6 value
   * directly.
   */
  private def clickHouseInternalToClickHouseUnsafe(value: Any, sparkType: DataType, sparkTypeIsNullable: Boolean): ClickHouseValue = {
    value match {
      case null => ClickHouseEmptyValue.INSTANCE
      case inet6: Inet6Address => ClickHouseIpv6Value.of(inet6)
      case _ =>
        val emptyClickhouseValue = sparkType match {
          case BooleanType => ClickHouseBoolValue.ofNull
          case ByteType => ClickHouseByteValue.ofNull
          case ShortType => ClickHouseShortValue.ofNull
          case IntegerType => ClickHouseIntegerValue.ofNull
          case LongType => ClickHouseLongValue.ofNull
          case FloatType => ClickHouseFloatValue.ofNull
          case DoubleType => ClickHouseDoubleValue.ofNull
          case _: DecimalType => ClickHouseBigDecimalValue.ofNull
          case StringType => ClickHouseStringValue.ofNull
          // The zone passed here is UTC.
          case TimestampType => ClickHouseDateTimeValue.ofNull(0, TimeZone.getTimeZone("UTC"))
          case DateType => ClickHouseDateValue.ofNull
          case BinaryType => ClickHouseByteArrayValue.ofEmpty
          case ArrayType(elemType, _) => ClickHouseArrayValue.ofEmpty
          case MapType(keyType, valueType, _) =>
            // `update` below is going explode if value is non-null, but that's okay for now
            ClickHouseMapValue.ofEmpty(classOf[AnyRef], classOf[AnyRef])
          case _ => throw new IllegalArgumentException(s"Unsupported Spark type $sparkType")
        }
        // update loads the raw element into the typed holder so that the as* accessors used during
        // decoding can read it.
        emptyClickhouseValue.update(value)
    }
  }

  @throws[ClickHouseToSparkInternalDecodeException]
  private def clickHouseInternalToSparkInternalUnsafe(value: Any, sparkType: DataType, sparkTypeIsNullable: Boolean): Any = {
    // Round-trips through a ClickHouse value so nested elements reuse the top-level decoding
    // rules, nullability included.
    clickHouseToSparkInternalUnsafe(
      clickHouseInternalToClickHouseUnsafe(value, sparkType, sparkTypeIsNullable),
      sparkType,
      sparkTypeIsNullable)
  }

  // Helper method to convert string to the specified type
  private def convertStringToType(s: String, sparkDataType:DataType):Any = {
    // Parses text-form array elements; Timestamp and Date use the JDBC formats of
    // Timestamp.valueOf and Date.valueOf, and unsupported types throw.
    sparkDataType match {
      case DoubleType => s.toDouble
      case FloatType => s.toFloat
      case IntegerType => s.toInt
      case LongType => s.toLong
      case BooleanType => s.toBoolean
      case StringType => s
      case DecimalType() => org.apache.spark.sql.types.Decimal(s)
      case TimestampType => java.sql.Timestamp.valueOf(s)
      case DateType => java.sql.Date.valueOf(s)
      case _ => throw new IllegalArgumentException(s"Unsupported type for parsing from String: $sparkDataType (string was $s)")
    }
  }

  /**
   * Debug rendering of a record in the form "Field i: value (class)".
   */
  def recordToString(record: ClickHouseRecord): String = {
    val fieldValues = (0 until record.size).map { i =>
      val value = record.getValue(i)
      // Option guards a null value so its class name prints as Null.
      val valueType = Option(value).fold("Null")(_.getClass.getName)
      s"Field $i: $value ($valueType)"
    }
    fieldValues.mkString("Record(", ", ", ")")
  }

  /**
   * Decodes one value like decode does, then converts Spark internal forms into plain JVM types
   * for a caller expecting T; the final cast is unchecked.
   */
  def clickhouseToSpark[T](value: ClickHouseValue, sparkDataType: DataType, sparkTypeIsNullable: Boolean): T = {
    val decodedValue = try {
      clickHouseToSparkInternalUnsafe(value, sparkDataType, sparkTypeIsNullable)
    } catch {
      case NonFatal(e) =>
        val errorMsg = s"Error decoding value: $value, type: $sparkDataType"
        logError(errorMsg, e)
        throw new ClickHouseToSparkDecodeException(errorMsg, e)
    }

    // Both null and None map to null.
    val result = decodedValue match {
      case null => null
      case None => null
      case x: UTF8String => x.toString
      // Converts via toBigInteger, which keeps only the integral part; for example 12.75 becomes
      // BigInt 12.
      case y: org.apache.spark.sql.types.Decimal => BigInt(y.toJavaBigDecimal.toBigInteger)
      case i: BigInteger => BigInt(i)
      // Arrays are unpacked to typed JVM arrays for the listed element types; any other element
      // type returns the raw backing array.
      case data: ArrayData => sparkDataType match {
        case ArrayType(StringType, _) => data.array.map {
          case elem: UTF8String => elem.toString
          case elem => elem.asInstanceOf[String]
        }
        case ArrayType(DoubleType, _) => data.array.map(_.asInstanceOf[Double])
        case ArrayType(FloatType, _) => data.array.map(_.asInstanceOf[Float])
        case ArrayType(LongType, _) => data.array.map(_.asInstanceOf[Long])
        case ArrayType(IntegerType, _) => data.array.map(_.asInstanceOf[Int])
        case ArrayType(ShortType, _) => data.array.map(_.asInstanceOf[Short])
        case ArrayType(ByteType, _) => data.array.map(_.asInstanceOf[Byte])
        case ArrayType(BooleanType, _) => data.array.map(_.asInstanceOf[Boolean])
        case ArrayType(TimestampType, _) => data.array.map {
          case null => null
          case l: Long => microsecondsToTimestamp(l)
        }
        // Decimal(38,0) arrays become BigInt elements, and nulls pass through.
        case ArrayType(dt: DecimalType, _) if dt.precision == 38 && dt.scale == 0 => data.array.map {
          case null => null
          case y: org.apache.spark.sql.types.Decimal => BigInt(y.toJavaBigDecimal.toBigInteger)
          case y => y.asInstanceOf[BigInt]
        }
        // SYSTEM_DEFAULT is Decimal(38,18); its elements become Scala BigDecimal.
        case ArrayType(DecimalType.SYSTEM_DEFAULT, _) => data.array.map {
          case y: org.apache.spark.sql.types.Decimal => y.toBigDecimal
          case y => y.asInstanceOf[BigDecimal]
        }
        case _ => data.array
      }
      // Timestamp micros become java.sql.Timestamp; longs of any other type pass through
      // unchanged.
      case l: Long if sparkDataType == TimestampType => microsecondsToTimestamp(l)
      case _ => decodedValue
    }
    // Logs every converted value at info level, together with its runtime class.
    logInfo(s"Converter output: $result, class=${Option(result).fold("null")(_.getClass.getName)}")
    result.asInstanceOf[T]
  }

  /**
   * Formats epoch micros in tz as a quoted literal. With primaryIsDatetime64 set, 1_500_000
   * becomes second 1 plus 500_000_000 ns; otherwise the fraction is dropped and only second 1
   * remains.
   */
  def toTimeFormatString(micros: Long, primaryIsDatetime64: Boolean)(implicit tz: ZoneId): String = {
    val instant = if (primaryIsDatetime64) {
      // A negative remainder yields negative nanos, which ofEpochSecond normalises; for example -1
      // micro becomes 0.999999 s before the epoch.
      Instant.ofEpochSecond(micros / 1000000, (micros % 1000000) * 1000)
    } else {
      Instant.ofEpochSecond(micros / 1000000, 0)
    }

    s"'${Utils.dateTimeFmt.withZone(tz).format(instant)}'"
  }

  def longToDateTimeString(micros: Long)(implicit tz: ZoneId): String = {
    // TimeUnit.convert truncates, so 1_999_999 micros gives 1 second.
    val seconds = TimeUnit.SECONDS.convert(micros, TimeUnit.MICROSECONDS)
    val dtf = dateTimeFmt.withZone(tz)
    dtf.format(Instant.ofEpochSecond(seconds))
  }

  def longToDateTime64String(micros: Long)(implicit tz: ZoneId): String = {
    // Keeps millisecond resolution only; for example 1_234_567 micros becomes 1234 ms.
    val millis = TimeUnit.MILLISECONDS.convert(micros, TimeUnit.MICROSECONDS)
    val dtf = dateTimeFmt.withZone(tz)
    dtf.format(Instant.ofEpochMilli(millis))
  }

  /**
   * Example: 1_500_000 micros becomes a Timestamp 1.5 s after the epoch.
   */
  private[util] def microsecondsToTimestamp(micros: Long): Timestamp = Timestamp.from(Instant.EPOCH.plus(micros, ChronoUnit.MICROS))
}

/**
 * Static access point for every helper in the trait.
 */
object SqlHelpers extends SqlHelpers {
  /**
   * One builder instance is shared by every toSparkSql call.
   */
  private[this] val sparkSqlBuilder = new ToStringSQLBuilder

  object implicits {
    implicit class ExpressionToSqlString(e: Expression) {
      /**
       * Renders a Spark V2 expression as Spark SQL text via ToStringSQLBuilder, which is Spark
       * syntax, not ClickHouse SQL.
       */
      def toSparkSql: String = sparkSqlBuilder.build(e)
    }
  }
}
