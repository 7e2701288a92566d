package io.valrivio.connectors.spark

/**
 * A summary table's aggregate, read from DESCRIBE by [[HdxSummaryUtils.getHdxAggInfoFromDescribe]].
 *
 * @param summaryAliasColumn the alias column, e.g. `total` for `sumMerge(`total_state`)`
 * @param summaryStateColumn the physical column holding the aggregate states
 * @param mergeFunction      the -MergeState function that merges states, e.g. `sumMergeState`
 * @param finalExpr          the expression that finalizes the base64 states of `value`
 * @param partialExpr        the expression that reads one base64 state of `value` as the alias type
 * @param aggregateStateType the state column's type, e.g. `AggregateFunction(sum, UInt64)`
 * @param returnType         the alias column's type, the type of the final value
 */
final case class HdxAggInfo(
  summaryAliasColumn: String,
  summaryStateColumn: String,
  mergeFunction: String,
  finalExpr: String,
  partialExpr: String,
  aggregateStateType: String,
  returnType: String,
)

/** One row of DESCRIBE TABLE. */
final case class ColumnDescription(
  name: String,
  `type`: String,
  default_type: Option[String],
  default_expression: Option[String],
  comment: Option[String],
  codec_expression: Option[String],
  ttl_expression: Option[String],
)

final case class DescribeQueryResult(columns: Seq[ColumnDescription])
