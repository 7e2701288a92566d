/*
 * Tests hdxAgg end to end against the test cluster. registerSummaryTable resolves a table's
 * summary aliases with each auth mode or from catalog options, and totals then aggregates summary
 * rows grouped by key. The error cases cover a refused login, an unknown alias and a non-literal
 * argument. The last test calls HdxSummaryAggregator.merge and finish directly on hand-built state
 * buffers.
 */
package io.valrivio.connectors.spark

import io.valrivio.connectors.TestCluster._
import io.valrivio.connectors.util.NoSuchSummaryColumnException
import io.valrivio.connectors.{HdxAuthMode, HdxClusterConfig}
import org.apache.spark.sql.{AnalysisException, SparkSession}
import org.apache.spark.sql.execution.vectorized.OnHeapColumnVector
import org.apache.spark.sql.types.BinaryType
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SummaryTablesTest {
  /**
   * repartition(2) can split a key's rows over partitions, so their partial buffers have to be
   * merged before finishing.
   */
  private def totals(session: SparkSession): Seq[(String, BigDecimal, BigDecimal)] = {
    import session.implicits._
    Seq(
      ("a", sumState(3), countState(1)),
      ("a", sumState(4), countState(2)),
      ("a", sumState(5), countState(1)),
      ("b", sumState(10), countState(5)),
    ).toDF("key", "bytes_state", "hits_state").repartition(2).createOrReplaceTempView("requests")
    session.sql("SELECT key, hdxAgg('total_bytes'), hdxAgg('hits') FROM requests GROUP BY key ORDER BY key")
      .collect().toSeq.map(r => (r.getString(0), BigDecimal(r.getDecimal(1)), BigDecimal(r.getDecimal(2))))
  }

  /**
   * Key a sums 3 + 4 + 5 = 12 bytes and 1 + 2 + 1 = 4 hits; key b has one row of 10 and 5.
   */
  private val expected = Seq(("a", BigDecimal(12), BigDecimal(4)), ("b", BigDecimal(10), BigDecimal(5)))

  @Test def registersSummaryAliasesAndAggregatesThroughTheEngine(): Unit = {
    val session = spark.newSession()
    session.sessionState.functionRegistry.dropFunction(SummaryUdf.identifier) // enableSummaryTables brings it back
    HdxUdfRegistry.registerSummaryTable(session, Table, HdxClusterConfig.fromOpts(opts()))
    assertEquals(expected, totals(session))

    val tokenSession = spark.newSession()
    // Token auth is checked by the per-alias function registered for hits.
    HdxUdfRegistry.registerSummaryTable(tokenSession, Table,
      HdxClusterConfig.fromOpts(opts()).copy(authMode = HdxAuthMode.ServiceAccountToken(Token)))
    assertTrue(tokenSession.sessionState.functionRegistry.functionExists(
      org.apache.spark.sql.catalyst.FunctionIdentifier(SummaryUdf.udafName("hits"))))

    // A wrong password fails registration with the cluster's authentication-failure code 516 in
    // the message.
    val refused = assertThrows(classOf[Exception],
      () => HdxUdfRegistry.registerSummaryTable(spark.newSession(), Table, HdxClusterConfig.fromOpts(opts(password = "wrong"))))
    assertTrue(refused.getMessage.contains("516"), refused.getMessage)
  }

  @Test def hdxAggComesWithTheExtensionAndTheCatalogOptions(): Unit = {
    val session = spark.newSession()
    // A new session already has hdxAgg before any registration.
    assertTrue(session.sessionState.functionRegistry.functionExists(SummaryUdf.identifier))
    // With no config argument, registerSummaryTable reads the cluster options from the valrivio
    // catalog settings.
    opts().foreach { case (key, value) => session.conf.set(s"spark.sql.catalog.valrivio.$key", value) }
    HdxUdfRegistry.registerSummaryTable(session, Table)
    assertEquals(expected, totals(session))
  }

  @Test def hdxAggRejectsUnknownAliasesAndNonLiterals(): Unit = {
    val session = spark.newSession()
    HdxUdfRegistry.enableSummaryTables(session)
    import session.implicits._
    Seq(("a", "x")).toDF("key", "bytes_state").createOrReplaceTempView("requests")
    // An alias that the table doesn't define raises NoSuchSummaryColumnException when the query is
    // analyzed.
    assertThrows(classOf[NoSuchSummaryColumnException], () => session.sql("SELECT hdxAgg('nope') FROM requests"))
    // Spark re-raises the builder's NoSuchFunctionException with the position in the query
    val noOverload = assertThrows(classOf[AnalysisException], () => session.sql("SELECT hdxAgg(key) FROM requests"))
    assertTrue(noOverload.getMessage.startsWith("No overload for function hdxAgg"), noOverload.getMessage)
  }

  /**
   * Builds a binary state column, with None giving a null row; rowIndex is the number of rows
   * filled.
   */
  private def buffer(states: Option[String]*): AggStateBuffer = {
    val vector = new OnHeapColumnVector(states.size, BinaryType)
    states.zipWithIndex.foreach {
      case (Some(s), i) => vector.putByteArray(i, s.getBytes)
      case (None, i) => vector.putNull(i)
    }
    AggStateBuffer(vector, states.size)
  }

  /**
   * Aggregator over UInt64 sum states, returning BigInt, with the given cluster's options.
   */
  private def aggregator(cluster: HdxClusterConfig) = {
    implicit val encoder: org.apache.spark.sql.Encoder[BigInt] = new DataTypeHelper.ImplicitEncoders(spark).newBigIntEncoder
    new HdxSummaryAggregator[BigInt]("sumMergeState", "sumMerge(base64Decode(value)::AggregateFunction(sum, UInt64))",
      "UInt64", "AggregateFunction(sum, UInt64)", cluster)
  }

  @Test def mergeKeepsNullsAtTheirRowsAndSingleExecutorModeRefusesMerges(): Unit = {
    val cluster = HdxClusterConfig.fromOpts(opts() ++ Map("buffer_size" -> "16", "max_pending_merge_depth" -> "3"))
    // Two rows merged with two rows, the last null, gives four rows with the null kept at index 3.
    val merged = aggregator(cluster).merge(buffer(Some(sumState(1)), Some(sumState(2))), buffer(Some(sumState(3)), None))
    assertEquals(4, merged.rowIndex)
    assertEquals(Seq(false, false, false, true), (0 until 4).map(merged.columnVector.isNullAt))

    // With forceSingleExecutorScan, merging two non-empty buffers throws IllegalStateException.
    val single = aggregator(cluster.copy(forceSingleExecutorScan = true))
    assertThrows(classOf[IllegalStateException], () => single.merge(buffer(Some(sumState(1))), buffer(Some(sumState(2)))))
    // Empty partitions of a global aggregation merge two empty buffers
    assertEquals(0, single.merge(buffer(), buffer()).rowIndex)
    // The single state's bytes are read as the return type's value, with no finalize query
    assertEquals(BigInt(42), single.finish(buffer(Some(sumState(42)))))
  }
}
