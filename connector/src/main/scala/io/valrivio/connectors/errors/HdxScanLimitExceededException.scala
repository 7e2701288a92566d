/*
 * Defines the sealed family of runtime exceptions raised when a scan goes past a configured limit.
 * Each subclass passes the name of the option that set the limit to the base class, which exposes
 * it as `option`. Each message ends with that option name in brackets. An optional cause is
 * attached after construction, so callers can match on the subclass or read `option`.
 */
package io.valrivio.connectors.errors

import io.valrivio.connectors.HdxConnectionInfo.{OPT_SCAN_HDX_CATALOG_TIMEOUT_MS, OPT_SCAN_MAX_HDX_COLUMNS_TO_READ, OPT_SCAN_MAX_HDX_PARTITIONS, OPT_SCAN_MAX_HDX_ROWS, OPT_SCAN_MAX_TIMERANGE_SEC, OPT_SCAN_TIMERANGE_REQUIRED}

/**
 * `RuntimeException(message)` takes no cause, so a given cause is set through `initCause` in the
 * body. With `None`, `getCause` stays null.
 */
sealed abstract class HdxScanLimitExceededException(val option: String,
                                                    message: String,
                                                    cause: Option[Throwable] = None)
  extends RuntimeException(message) {
  cause.foreach(initCause)
}

/**
 * When Spark pushed no predicates, the message lists them as "none" rather than an empty string.
 */
final case class TimerangeRequiredException(primaryColumn: String, pushedPredicates: Seq[String])
  extends HdxScanLimitExceededException(
    OPT_SCAN_TIMERANGE_REQUIRED,
    s"$OPT_SCAN_TIMERANGE_REQUIRED is set to true. Your query needs a time range filter in a WHERE clause: it must compare " +
      s"the primary column '$primaryColumn' directly to a constant (e.g. $primaryColumn >= '2025-01-01 00:00:00'). " +
      s"Filters that wrap the column in a function (e.g. date_trunc('hour', $primaryColumn) >= ...) and bounds only " +
      s"known at runtime (a subquery or a join) can't be pushed down to Valrivio, so they don't count. Predicates " +
      s"Spark pushed down for this scan: ${if (pushedPredicates.isEmpty) "none" else pushedPredicates.mkString(", ")} [$OPT_SCAN_TIMERANGE_REQUIRED]"
  )

final case class MaxTimerangeExceededException(seconds: Long, max: Long)
  extends HdxScanLimitExceededException(
    OPT_SCAN_MAX_TIMERANGE_SEC,
    s"Maximum time range exceeded for query: $seconds seconds (maximum is $max) [$OPT_SCAN_MAX_TIMERANGE_SEC]"
  )

object MaxHdxPartitionsExceededException {
  /** [[MoreThanMax]] means there were more partitions than max, without an exact count */
  sealed trait PartitionCount

  object PartitionCount {
    final case class Exact(count: Int) extends PartitionCount
    case object MoreThanMax extends PartitionCount

    /**
     * Shared by the partition exception's message, so the exact and unknown cases read the same.
     * For example, `Exact(120)` with max 100 gives "120", while `MoreThanMax` with max 100 gives
     * "more than 100".
     */
    private[errors] def describe(count: PartitionCount, max: Int) = count match {
      case Exact(n) => n.toString
      case MoreThanMax => s"more than $max"
    }
  }
}

import MaxHdxPartitionsExceededException._

final case class MaxHdxPartitionsExceededException(count: PartitionCount, max: Int)
  extends HdxScanLimitExceededException(
    OPT_SCAN_MAX_HDX_PARTITIONS,
    s"Maximum number of partitions exceeded for query: ${PartitionCount.describe(count, max)} partitions (maximum is $max) [$OPT_SCAN_MAX_HDX_PARTITIONS]"
  )

final case class MaxHdxRowsExceededException(rows: Long, max: Long)
  extends HdxScanLimitExceededException(
    OPT_SCAN_MAX_HDX_ROWS,
    s"Maximum number of rows exceeded for query: $rows rows (maximum is $max) [$OPT_SCAN_MAX_HDX_ROWS]"
  )

final case class MaxHdxColumnsToReadExceededException(requested: Int, max: Int)
  extends HdxScanLimitExceededException(
    OPT_SCAN_MAX_HDX_COLUMNS_TO_READ,
    s"Limit for number of columns to read exceeded. Requested: $requested, maximum: $max [$OPT_SCAN_MAX_HDX_COLUMNS_TO_READ]"
  )

/**
 * The timeout is reported under the catalog-timeout option. Any underlying failure passed as
 * `cause` becomes this exception's cause.
 */
final case class CatalogTimeoutException(db: String, table: String, timeoutMs: Int, cause: Option[Throwable])
  extends HdxScanLimitExceededException(
    OPT_SCAN_HDX_CATALOG_TIMEOUT_MS,
    s"Catalog request for $db.$table timed out after $timeoutMs ms [$OPT_SCAN_HDX_CATALOG_TIMEOUT_MS]",
    cause
  )
