package io.valrivio.connectors.spark

import scala.jdk.CollectionConverters._

import io.valrivio.connectors.HdxClusterConfig
import io.valrivio.connectors.spark.ops.HdxApiSessionCache
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.UdfRegistrationUtils._
import org.apache.spark.sql.catalyst.FunctionIdentifier
import org.apache.spark.sql.catalyst.expressions.ExpressionInfo
import org.apache.spark.sql.connector.catalog.ConfigUtils
import org.apache.spark.sql.functions.udaf

object HdxUdfRegistry extends HdxSummaryOps {

  /**
   * A single lock for the whole object, so enabling is serialized across every SparkSession, not
   * just one.
   */
  private val registerSummaryUdfLock = new Object

  def createAndRegisterCustomUDAF(
      spark: SparkSession,
      hdxAggInfo: HdxAggInfo,
      table: String,
      cluster: HdxClusterConfig
  ): Unit = {
    // The name comes from the alias column alone, so each alias maps to exactly one UDAF per
    // session.
    val internalUdafName = SummaryUdf.udafName(hdxAggInfo.summaryAliasColumn)

    logInfo(
      s"""Registering UDAF: $internalUdafName for (alias) column: ${hdxAggInfo.summaryAliasColumn}
         |over (state) column: ${hdxAggInfo.summaryStateColumn}""".stripMargin.replace('\n', ' '))

    val returnType = HdxSummaryUtils.mapClickHouseTypeToSpark(spark, hdxAggInfo.returnType)
    val aggregator = new HdxSummaryAggregator(
      hdxAggInfo.mergeFunction,
      hdxAggInfo.finalExpr,
      hdxAggInfo.returnType,
      hdxAggInfo.aggregateStateType,
      cluster
    )(returnType.tag, returnType.encoder)

    val internalUdaf = builderFor(udaf(aggregator).withName(internalUdafName))

    val functionRegistry = spark.sessionState.functionRegistry

    // dropFunction returns true only when this name was already registered. The same alias in a
    // later query, even against another table, replaces the earlier UDAF instead of keeping both.
    val isOverwrite = functionRegistry.dropFunction(FunctionIdentifier(internalUdafName))
    // Checking the level first skips building the message when debug logging is off.
    if (log.isDebugEnabled() && isOverwrite) {
      log.debug(s"Overwrote previous definition of $internalUdafName to re-register it for a query against $table")
    }

    functionRegistry.registerFunction(
      FunctionIdentifier(internalUdafName),
      new ExpressionInfo(
        internalUdaf.getClass.getCanonicalName,
        null,
        internalUdafName,
        null,
        hdxAggInfo.summaryStateColumn,
        "",
        "",
        AggregationGroup,
        "",
        "",
        ScalaUdfSource
      ),
      internalUdaf
    )
  }

  /**
   * Registers the summary aggregates of `tableName` in `spark`, with special behaviour for certain aggregates that can
   * be read from indexes managed by the cluster of the catalog named "valrivio".
   *
   * Use `enableSummaryTables(SparkSession)` instead. This method only works if your valrivio connector is
   * registered as the catalog named "valrivio".
   */
  def registerSummaryTable(spark: SparkSession, tableName: String): Unit = {
    log.warn(
      """Using deprecated HdxUdfRegistry.registerSummaryTable API. Please use `HdxUdfRegistry.enableSummaryTables`
        |instead. This API only works if the valrivio connector is registered as the catalog named "valrivio".
        |""".stripMargin.replace('\n', ' ').trim
    )

    // Options are read only from the catalog named "valrivio". A connector registered under any
    // other catalog name gets no settings here.
    registerSummaryTable(
      spark,
      tableName,
      HdxApiSessionCache.settledCluster(
        HdxClusterConfig.fromOpts(ConfigUtils.catalogOptions("valrivio", spark.sessionState.conf).asScala.toMap)
      )
    )
  }

  /**
   * Enables summary tables in `spark` and registers the summaries of `tableName`, with special behaviour for certain
   * aggregates that can be read from indexes managed by `cluster`.
   */
  def registerSummaryTable(spark: SparkSession, tableName: String, cluster: HdxClusterConfig): Unit = {
    // The summary function is enabled before any per-alias UDAF is registered, even when the table
    // has no summary aggregates.
    enableSummaryTables(spark)
    getSummaryAggInfos(cluster, tableName).foreach { hdxAggInfo =>
      createAndRegisterCustomUDAF(spark, hdxAggInfo, tableName, cluster)
    }
  }

  /**
   * Enable summary tables and aliases without immediately attempting to load and register any.
   *
   * Idempotent per SparkSession.
   */
  def enableSummaryTables(spark: SparkSession): Unit = {
    val functionRegistry = spark.sessionState.functionRegistry

    // check-then-register under a lock so concurrent callers register the summary function only once
    registerSummaryUdfLock.synchronized({
      if (!functionRegistry.functionExists(SummaryUdf.identifier)) {
        logInfo(s"Enabling summary table alias support via ${SummaryUdf.name} function")
        functionRegistry.registerFunction(SummaryUdf.identifier, SummaryUdf.expressionInfo, SummaryUdf)
      }
    })
  }
}
