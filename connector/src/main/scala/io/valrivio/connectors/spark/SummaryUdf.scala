package io.valrivio.connectors.spark

import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.FunctionIdentifier
import org.apache.spark.sql.catalyst.analysis.FunctionRegistry.FunctionBuilder
import org.apache.spark.sql.catalyst.analysis.{NoSuchFunctionException, UnresolvedAttribute, UnresolvedFunction}
import org.apache.spark.sql.catalyst.expressions.{Alias, Expression, ExpressionInfo, Literal}
import org.apache.spark.sql.types.DataTypes.StringType
import org.apache.spark.sql.{SparkSession, SparkSessionExtensions, UdfRegistrationUtils}
import org.apache.spark.unsafe.types.UTF8String

import io.valrivio.connectors.util.NoSuchSummaryColumnException

/**
 * Provides the hdxAgg() UDF, which Spark clients can use to query aggregations defined by the table's summary view
 */
sealed abstract class SummaryUdf extends FunctionBuilder with Serializable

case object SummaryUdf extends SummaryUdf {
  val name = "hdxAgg"
  val identifier = FunctionIdentifier(name)
  val expressionInfo = new ExpressionInfo(
    /*className = */ getClass.getCanonicalName,
    /*db = */null,
    /*name = */name,
    /*usage = */s"$name(<alias>) - access a summary table aggregation by its alias",
    /*arguments = */"<alias>: the alias to dereference, as a string or unqualified field",
    /*examples = */"",
    /*note = */"",
    /*group = */ UdfRegistrationUtils.AggregationGroup,
    /*since = */"",
    /*deprecated = */"",
    /*source = */ UdfRegistrationUtils.ScalaUdfSource
  )

  /**
   * The internal name of the aggregate function registered for a summary alias.
   *
   * @param aliasName the name before aliasing, e.g. "hdx_something_count", not "hdxAgg(hdx_something_count)"
   */
  def udafName(aliasName: String) = s"internal_hdx_agg_$aliasName"

  override def apply(children: Seq[Expression]): Expression = {
    children match {
      case Seq(Literal(alias: UTF8String, StringType)) =>
        // Only one string-literal argument matches, so 'cnt' resolves to the function
        // "internal_hdx_agg_cnt". That function must already be registered in the active session,
        // and the arguments text of its ExpressionInfo is read as the physical column name.
        val physicalColumn = SparkSession.active.sessionState.functionRegistry.lookupFunction(
          FunctionIdentifier(udafName(alias.toString))
        ).getOrElse {
          throw new NoSuchSummaryColumnException(alias.toString)
        }.getArguments

        // Quoting makes a column name containing dots one attribute rather than a nested field
        // path.
        val unresolved = UnresolvedFunction(
          udafName(alias.toString),
          Seq(UnresolvedAttribute.quoted(physicalColumn)),
          isDistinct = false
        )

        // The alias names the output column by the summary alias instead of the internal function
        // call.
        Alias(unresolved, alias.toString)()

      case _ =>
        throw new NoSuchFunctionException(s"No overload for function $name accepts arguments: ${children.mkString("(",", ",")")}")
    }
  }
}

final class SummaryUdfExtension extends (SparkSessionExtensions => Unit) with Logging {
  override def apply(exts: SparkSessionExtensions): Unit = {
    // Every session built with this extension gets hdxAgg.
    exts.injectFunction((SummaryUdf.identifier, SummaryUdf.expressionInfo, SummaryUdf))
  }
}
