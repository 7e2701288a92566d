/*
 * Turns a user-defined function into a builder from argument expressions to one catalyst
 * expression, and defines two string labels.
 */
package org.apache.spark.sql

import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.expressions.{SparkUserDefinedFunction, UserDefinedAggregator, UserDefinedFunction}

object UdfRegistrationUtils {
  def builderFor(udf: UserDefinedFunction): Seq[Expression] => Expression = {
    udf match {
      case udaf: UserDefinedAggregator[_, _, _] =>
        (children: Seq[Expression]) => udaf.scalaAggregator(children)

      // Each child is wrapped as a Column so the UDF's column-based apply can be called, then the
      // resulting column is unwrapped back to its expression.
      case udf: SparkUserDefinedFunction =>
        (children: Seq[Expression]) => udf.apply(children.map(Column(_)): _*).expr
    }
  }

  val AggregationGroup = "agg_funcs"
  val ScalaUdfSource = "scala_udf"
}
