package io.valrivio.connectors.expr

import io.valrivio.connectors.types.ArrayType

import java.time.Instant

/**
 * The connector's own predicate tree, as pushed down to a scan. Plain data: nothing here evaluates it.
 *
 * @tparam T the type the expression yields
 */
sealed trait Expr[T]

final case class And(left: Expr[Boolean], right: Expr[Boolean]) extends Expr[Boolean]
final case class Or(left: Expr[Boolean], right: Expr[Boolean]) extends Expr[Boolean]

final case class GreaterEqual(left: Expr[_], right: Expr[_]) extends Expr[Boolean]
final case class GreaterThan(left: Expr[_], right: Expr[_]) extends Expr[Boolean]
final case class LessEqual(left: Expr[_], right: Expr[_]) extends Expr[Boolean]
final case class LessThan(left: Expr[_], right: Expr[_]) extends Expr[Boolean]
final case class Equal(left: Expr[_], right: Expr[_]) extends Expr[Boolean]
final case class In(expr: Expr[_], values: Expr[_]) extends Expr[Boolean]

final case class GetField(name: String) extends Expr[Any]
final case class TimestampLiteral(value: Instant) extends Expr[Instant]

/**
 * @param values   the elements, literals or plain values
 * @param nullable whether the array itself may be null
 */
final case class ArrayLiteral(values: Seq[Any], arrayType: ArrayType, nullable: Boolean) extends Expr[Seq[Any]]
