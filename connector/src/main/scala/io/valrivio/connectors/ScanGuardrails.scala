/*
 * Derives lower and upper time bounds on the table's primary-key field from pushed-down
 * predicates, then checks a scan against its configured time-range and column-count limits.
 * timeBounds walks each predicate tree, turning comparisons of that field with timestamp literals
 * into instants and merging them through And and Or. timerangeSeconds turns the bounds into a span
 * in seconds, and checkTimerange applies both against the scan config. Both checks return Left
 * with the exception instead of throwing, so the caller decides how to fail.
 */
package io.valrivio.connectors

import io.valrivio.connectors.errors.{HdxScanLimitExceededException, MaxHdxColumnsToReadExceededException, MaxTimerangeExceededException, TimerangeRequiredException}
import io.valrivio.connectors.expr._
import io.valrivio.connectors.types.{ArrayType, TimestampType}
import io.valrivio.connectors.util.implicits._

import java.time.Instant

/**
 * Describe and enforce runtime query guardrails. May optionally require queries to specify an upper and/or lower
 * bound on the configured primary-key field (i.e. the table's "time column"), may impose a maximum query
 * time-range, and may impose a maximum count of HDX columns to read. Violating any of these guardrails makes a
 * query fail.
 */
object ScanGuardrails {
    /**
     * A None side means that side is unbounded, so isEmpty holds only when no bound was found at
     * all.
     */
    final case class TimeBounds(lower: Option[Instant], upper: Option[Instant]) {
        def isEmpty: Boolean = lower.isEmpty && upper.isEmpty
    }

    /**
     * Derive constraints from expressions
     *
     * @param primaryKeyField if present, a field from [[HdxScanConfig]]
     */
    def timeBounds(preds: Seq[Expr[Boolean]], primaryKeyField: String): TimeBounds = {
        // Backticks are stripped on both sides, so "`ts`" and "ts" name the same field.
        val primary = primaryKeyField.unquote('`')

        def bounds(expr: Expr[_]): (Option[Instant], Option[Instant]) = {
            def isPrimary(field: String): Boolean = field.unquote('`') == primary

            expr match {
                // Conjunction narrows the range by keeping the later lower bound and the earlier
                // upper bound: lower bounds 10:00 and 12:00 give 12:00.
                case And(l, r) =>
                    val (ll, lu) = bounds(l)
                    val (rl, ru) = bounds(r)

                    // Most restrictive combination
                    (
                        Seq(ll, rl).flatten.reduceOption((a, b) => if (a.isAfter(b)) a else b),
                        Seq(lu, ru).flatten.reduceOption((a, b) => if (a.isBefore(b)) a else b))
                // For a disjunction, a bound survives only if both branches have one, and it takes
                // the looser value. For "ts >= 10:00 OR x = 1", the right branch has no bound, so
                // there is no lower bound.
                case Or(l, r) =>
                    val (ll, lu) = bounds(l)
                    val (rl, ru) = bounds(r)

                    // Least restrictive when ORing time-related clauses; a bound survives only if both sides have one
                    (
                        for { a <- ll; b <- rl } yield { if (a.isBefore(b)) a else b },
                        for { a <- lu; b <- ru } yield { if (a.isAfter(b)) a else b },
                    )

                case GreaterEqual(GetField(field), TimestampLiteral(ts)) if isPrimary(field) => (Some(ts), None)
                // With the literal on the left the direction flips: "ts >= field" caps the field,
                // so it is an upper bound. Strict and inclusive comparisons give the same bound.
                case GreaterEqual(TimestampLiteral(ts), GetField(field)) if isPrimary(field) => (None,     Some(ts))
                case   GreaterThan(GetField(field), TimestampLiteral(ts)) if isPrimary(field) => (Some(ts), None)
                case   GreaterThan(TimestampLiteral(ts), GetField(field)) if isPrimary(field) => (None,     Some(ts))
                case      LessEqual(GetField(field), TimestampLiteral(ts)) if isPrimary(field) => (None,     Some(ts))
                case      LessEqual(TimestampLiteral(ts), GetField(field)) if isPrimary(field) => (Some(ts), None)
                case         LessThan(GetField(field), TimestampLiteral(ts)) if isPrimary(field) => (None,     Some(ts))
                case         LessThan(TimestampLiteral(ts), GetField(field)) if isPrimary(field) => (Some(ts), None)
                // Equality pins both ends to the same instant, so the range is zero seconds.
                case            Equal(GetField(field), TimestampLiteral(ts)) if isPrimary(field) =>  (Some(ts), Some(ts))
                case            Equal(TimestampLiteral(ts), GetField(field)) if isPrimary(field) =>  (Some(ts), Some(ts))

                // Elements may be timestamp literals or bare Instants; any other element is
                // silently dropped before taking min and max.
                case In(GetField(field), ArrayLiteral(tss, ArrayType(TimestampType(_), _), _)) if isPrimary(field) =>
                    val insts = tss.collect {
                        case tsl: TimestampLiteral => tsl.value
                        case ts: Instant => ts
                    }

                    if (insts.isEmpty) {
                        // `IN ()`?!
                        (None, None)
                    } else {
                        (Some(insts.min), Some(insts.max))
                    }
                // Other shapes, such as comparisons on other fields, bound nothing.
                case _ => (None, None)
            }
        }

        // Top-level predicates are treated as a conjunction, using the same narrowing rule as And
        // and starting from no bounds.
        val (lower, upper) = preds.map(bounds).foldLeft((Option.empty[Instant], Option.empty[Instant])) {
            case ((l, u), (pl, pu)) => (
                // Most restrictive combination
                Seq(l, pl)      .flatten.reduceOption((a, b) => if (a.isAfter(b)) a else b),
                Seq(u, pu)      .flatten.reduceOption((a, b) => if (a.isBefore(b)) a else b)
            )
        }

        TimeBounds(lower, upper)
    }

    //noinspection RedundantBlock
    def timerangeSeconds(bounds: TimeBounds, now: Instant): Option[Long] = {
        (bounds.lower, bounds.upper) match {
            // Clamped at 0 when upper precedes lower, for example an upper bound 60 seconds before
            // the lower one.
            case (Some(lower), Some(upper)) => Some(math.max(0L, upper.getEpochSecond - lower.getEpochSecond))
            // Measured from now, with abs so that a lower bound in the future still gives a
            // positive span.
            case (Some(lower), None)        => Some(math.abs(now.getEpochSecond - lower.getEpochSecond))
            // With no lower bound, the span is counted from the epoch, so it is usually huge.
            case (None,        Some(upper)) => Some(math.max(0L, upper.getEpochSecond))
            case (None,        None)        => None
        }
    }

    def checkTimerange(
        scan: HdxScanConfig,
        primaryKeyField: String,
        pushedPredicates: Seq[Expr[Boolean]],
        pushedDescriptions: Seq[String],
        now: Instant,
    ): Either[HdxScanLimitExceededException, Unit] = {
        // When neither guardrail is configured, bounds are never computed.
        if (!scan.scanTimerangeRequired && scan.scanMaxTimerangeSec.isEmpty) return Right(())

        val bounds = timeBounds(pushedPredicates, primaryKeyField)

        if (scan.scanTimerangeRequired && bounds.isEmpty) {
            // The error carries the unquoted field name and the pushed predicate descriptions.
            return Left(new TimerangeRequiredException(primaryKeyField.unquote('`'), pushedDescriptions))
        }

        // Fails only when a maximum is set and a span exists. Bounds from 00:00 to 01:00 give 3600
        // seconds, which fails with a max of 1800.
        val exceeded = for {
            max <- scan.scanMaxTimerangeSec
            seconds <- timerangeSeconds(bounds, now)
            if seconds > max
        } yield {
            new MaxTimerangeExceededException(seconds, max)
        }

        exceeded.toLeft(())
    }

    /**
     * An unset maximum always passes, and a count equal to the maximum also passes: 5 columns with
     * a max of 5 gives Right.
     */
    def checkColumns(scan: HdxScanConfig, columnsToRead: Set[String]): Either[HdxScanLimitExceededException, Unit] = {
        val exceeded = for {
            max <- scan.scanMaxHdxColumnsToRead
            if columnsToRead.size > max
        } yield {
            new MaxHdxColumnsToReadExceededException(columnsToRead.size, max)
        }

        exceeded.toLeft(())
    }
}
