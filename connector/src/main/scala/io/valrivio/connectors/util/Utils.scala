package io.valrivio.connectors.util

import org.apache.spark.sql.connector.expressions.{Expression, Literal}
import org.apache.spark.sql.types.{StringType, TimestampType}

import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.{DateTimeFormatter, DateTimeFormatterBuilder}
import java.time.temporal.ChronoField
import scala.util.Try

object Utils {
  /** yyyy-MM-dd HH:mm:ss, with a fraction only where there is one. */
  val dateTimeFmt: DateTimeFormatter = new DateTimeFormatterBuilder()
    .appendPattern("yyyy-MM-dd HH:mm:ss")
    .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
    .toFormatter

  val dateFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

  // java.text formats aren't thread-safe, so each use gets its own
  def legacyDateFmt: SimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd")
  def legacyDateTimeFmt: SimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")

  /** A string literal that parses as a timestamp: its text and the parsed value. */
  object TimestampStringLiteral {
    def unapply(expr: Expression): Option[(String, LocalDateTime)] = expr match {
      case lit: Literal[_] if lit.dataType() == StringType && lit.value() != null =>
        val text = lit.value().toString
        Try(LocalDateTime.parse(text, dateTimeFmt)).toOption.map(text -> _)
      case _ => None
    }
  }

  /** Literals, all of Spark's TimestampType. */
  object TimestampLiteralArray {
    def unapply(exprs: Array[Expression]): Option[Seq[Literal[_]]] = {
      val literals = exprs.toSeq.collect { case lit: Literal[_] if lit.dataType() == TimestampType => lit }
      if (literals.length == exprs.length) Some(literals) else None
    }
  }
}
