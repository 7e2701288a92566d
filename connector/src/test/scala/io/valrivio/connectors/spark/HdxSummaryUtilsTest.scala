/*
 * Tests how summary aggregation info is derived from DESCRIBE output, where an ALIAS column whose
 * default merges a state column marks a summary alias. Also tests how ClickHouse type names map to
 * Spark classes and schemas.
 */
package io.valrivio.connectors.spark

import io.valrivio.connectors.TestCluster.spark
import org.apache.spark.sql.types.{ArrayType, DecimalType, LongType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class HdxSummaryUtilsTest {
  /**
   * A default expression makes the column an ALIAS; the remaining DESCRIBE fields stay None.
   */
  private def column(name: String, chType: String, default: Option[String] = None) =
    ColumnDescription(name, chType, default.map(_ => "ALIAS"), default, None, None, None)

  @Test def summaryAliasesComeFromMergeDefaults(): Unit = {
    val describe = DescribeQueryResult(Seq(
      column("key", "String"),
      column("bytes_state", "AggregateFunction(sum, UInt64)"),
      column("total_bytes", "UInt64", Some("sumMerge(`bytes_state`)")),
    ))
    // From the default sumMerge(`bytes_state`), the state column becomes bytes_state, Merge
    // becomes MergeState, and the return type is the alias column's own UInt64.
    assertEquals(Some(HdxAggInfo(
      summaryAliasColumn = "total_bytes",
      summaryStateColumn = "bytes_state",
      mergeFunction = "sumMergeState",
      finalExpr = "sumMerge(base64Decode(value)::AggregateFunction(sum, UInt64))",
      partialExpr = "base64Decode(value)::UInt64",
      aggregateStateType = "AggregateFunction(sum, UInt64)",
      returnType = "UInt64",
    )), HdxSummaryUtils.getHdxAggInfoFromDescribe(describe, "total_bytes"))
    // A column with no merging default is not a summary alias.
    assertEquals(None, HdxSummaryUtils.getHdxAggInfoFromDescribe(describe, "key"))

    // Parameters stay in place: MergeState replaces Merge ahead of the parameter list, and the
    // state argument is dropped.
    assertEquals("quantilesMergeState(0.5)", HdxSummaryUtils.extractMergeState("quantilesMerge(0.5)(`latency_state`)"))
  }

  @Test def clickHouseTypesMapToSparkTypes(): Unit = {
    // Nullable inside Array is dropped, giving Array[Long] and an array schema whose elements
    // can't be null.
    val array = HdxSummaryUtils.mapClickHouseTypeToSpark(spark, "Array(Nullable(Int64))")
    assertEquals(classOf[Array[Long]], array.tag.runtimeClass)
    assertEquals(ArrayType(LongType, containsNull = false), array.encoder.schema.head.dataType)

    assertEquals(classOf[java.sql.Timestamp], HdxSummaryUtils.mapClickHouseTypeToSpark(spark, "DateTime64(3, 'UTC')").tag.runtimeClass)

    val uint64 = HdxSummaryUtils.mapClickHouseTypeToSpark(spark, "UInt64")
    // UInt64 can exceed Long, so it maps to BigInt with a DecimalType(38, 0) schema, while UInt32
    // fits in Long.
    assertEquals(classOf[BigInt], uint64.tag.runtimeClass)
    assertEquals(DecimalType(38, 0), DataTypeHelper.classTagToDataType(uint64.tag))
    assertEquals(classOf[Long], HdxSummaryUtils.mapClickHouseTypeToSpark(spark, "UInt32").tag.runtimeClass)

    // Map types have no mapping and are rejected.
    assertThrows(classOf[IllegalArgumentException], () => HdxSummaryUtils.mapClickHouseTypeToSpark(spark, "Map(String, UInt8)"))
  }
}
