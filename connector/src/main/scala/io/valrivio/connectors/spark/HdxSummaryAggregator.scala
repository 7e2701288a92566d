package io.valrivio.connectors.spark

import com.clickhouse.client.config.ClickHouseClientOption
import com.clickhouse.config.ClickHouseOption
import com.clickhouse.data.{ClickHouseColumn, ClickHouseDataStreamFactory, ClickHouseFormat, ClickHouseInputStream}
import com.clickhouse.data.value.ClickHouseArrayValue
import io.valrivio.connectors.{HdxClusterConfig, HdxConnectionInfo}
import io.valrivio.connectors.spark.ops.TurbineConnectionOps
import io.valrivio.connectors.util.SqlHelpers
import org.apache.spark.internal.Logging
import org.apache.spark.sql._
import org.apache.spark.sql.execution.vectorized.{OnHeapColumnVector, WritableColumnVector}
import org.apache.spark.sql.expressions.Aggregator
import org.apache.spark.sql.types.BinaryType

import java.nio.charset.{Charset, StandardCharsets}
import java.util.Base64
import scala.reflect.ClassTag

/**
 * Provides an [[Aggregator]] implementation that can run the merge and finalize steps
 * of a summary aggregation. It is up to the caller to ensure that the correct `mergeFunction` and
 * `finalExpr` expressions are provided, including any required `-Merge` suffixes for
 * ClickHouse aggregate function combinators.
 *
 * @param mergeFunction a SQL expression for merging intermediate aggregation states.
 *                      Must include any necessary combinators such as `-Merge`
 * @param finalExpr a SQL expression for producing the final result
 * @param returnType the ClickHouse data type of the aggregation's final value
 * @param aggregateStateType the ClickHouse data type of the intermediate aggregation states
 * @param cluster Connection info for Turbine
 * @tparam T the expected Java type of the final result
 */
class HdxSummaryAggregator[T: ClassTag: Encoder](mergeFunction: String,
                                                 finalExpr: String,
                                                 returnType: String,
                                                 aggregateStateType: String,
                                                 cluster: HdxClusterConfig)
  extends Aggregator[String, AggStateBuffer, T] with SqlHelpers with TurbineConnectionOps with Logging
{
  private val BufferSize = cluster.bufferSize.getOrElse(1024)
  private val MaxPendingMergeDepth = cluster.maxPendingMergeDepth.getOrElse(1) // 1 will result in a maximum of 2 states to merge in memory before merging
  private val singleExecutorMode: Boolean = cluster.forceSingleExecutorScan  // Special mode required for non-mergeable aggregate function return types

  /**
   * Each state travels as base64 text, so it is decoded and cast to the state type, merged, then
   * cast to String and re-encoded. With `sumMerge` and `AggregateFunction(sum, UInt64)` this gives
   * `base64Encode(sumMerge(base64Decode(value)::AggregateFunction(sum, UInt64))::String)`.
   */
  private val mergeExpr = s"base64Encode($mergeFunction(base64Decode(value)::$aggregateStateType)::String)" // SQL expression used for merging aggregation states

  /**
   * Transient and lazy, so the connection is never serialized with the aggregator and is opened on
   * first use in each JVM.
   */
  @transient private lazy val turbineServer = getOrCreateInstance(cluster)

  /*
   * Initialization
   */
  override def zero: AggStateBuffer = {
    AggStateBuffer(new OnHeapColumnVector(BufferSize, BinaryType), 0)
  }

  /*
   * Combine an intermediate state with an input value
   */
  override def reduce(buffer: AggStateBuffer, input: String): AggStateBuffer = {
    val rawBytes = input.getBytes(StandardCharsets.UTF_8)

    // The vector is full, so the stored states are merged remotely before this input is added. The
    // merged results end up in rows 0 until numRows.
    if (buffer.rowIndex >= BufferSize) {
      val numRows = mergeAggStates(buffer.columnVector, buffer.rowIndex)
      assert(numRows <= buffer.rowIndex, "mergeAggStates returned more rows than it was passed")
      /*
       * Processing produced output smaller than input, compact the accumulator vector
       * (a column vector doesn't have a compact-and-truncate API, but it's okay, the excess buffer space is small and temporary)
       */

      val newColumnVector = new OnHeapColumnVector(BufferSize, BinaryType)

      (0 until numRows).foreach { i =>
        val bytes: Array[Byte] = buffer.columnVector.getBinary(i)
        if (bytes != null) {
          newColumnVector.putByteArray(i, bytes)
        } else {
          newColumnVector.putNull(i)
        }
      }
      newColumnVector.putByteArray(numRows, rawBytes) // after all compacted non-null rows, so no -1 here for the new row
      // pendingMergeDepth is not carried over and falls back to 0.
      AggStateBuffer(newColumnVector, numRows + 1)
    } else {
      /*
       * There is still space in the accumulator vector, fill it up before processing
       */
      buffer.columnVector.putByteArray(buffer.rowIndex, rawBytes)

      // The vector is written in place and shared with the old buffer. pendingMergeDepth falls
      // back to 0.
      AggStateBuffer(buffer.columnVector, buffer.rowIndex + 1)
    }
  }

  /*
   * Combine two intermediate states
   */
  override def merge(b1: AggStateBuffer, b2: AggStateBuffer): AggStateBuffer = {
    (b1.rowIndex, b2.rowIndex) match {
      // A single state against an empty buffer, or two empty buffers, need no query. These are
      // also the only shapes accepted in single-executor mode.
      case (1, 0) | (0, 0) => b1
      case (0, 1) => b2
      case (n1, n2) =>
        if (singleExecutorMode)
          throw new IllegalStateException(
            s"Invalid merge state: expected exactly one record across both buffers, found $n1 in b1 and $n2 in b2. " +
              "Parallel execution detected across multiple executors, " +
              "violating single-executor requirement for initial Scan query."
          )
        val totalRows = n1 + n2

        // Track how many levels of merges have happened
        val newDepth = Math.max(b1.pendingMergeDepth, b2.pendingMergeDepth) + 1

        // Merge the two column vectors
        val mergedColumnVector = new OnHeapColumnVector(totalRows, b1.columnVector.dataType())

        // Copy data from b1
        (0 until n1).foreach { i =>
          val bytes: Array[Byte] = b1.columnVector.getBinary(i)
          if (bytes != null) {
            mergedColumnVector.putByteArray(i, bytes)
          } else {
            mergedColumnVector.putNull(i)
          }
        }

        // Copy data from b2
        (0 until n2).foreach { i =>
          val bytes: Array[Byte] = b2.columnVector.getBinary(i)
          if (bytes != null) {
            mergedColumnVector.putByteArray(n1 + i, bytes)
          } else {
            mergedColumnVector.putNull(n1 + i)
          }
        }

        // Merged states are only held back while below both limits. With the default
        // MaxPendingMergeDepth of 1, newDepth is at least 1, so every merge that reaches this
        // branch runs a merge query.
        if (newDepth < MaxPendingMergeDepth && totalRows < BufferSize) {
          // Nothing to do yet, hold onto the merged buffer until reduce() or a later merge() bumps us.
          AggStateBuffer(mergedColumnVector, totalRows, newDepth)
        } else {
          // Merged data already in column vector, send it for processing.
          val processedLength = mergeAggStates(mergedColumnVector, totalRows)
          // The flushed buffer is fully merged, so pendingMergeDepth is back to its default of 0.
          AggStateBuffer(mergedColumnVector, processedLength)
        }
    }
  }

  /*
   * Generate the final output value
   */
  override def finish(reduction: AggStateBuffer): T = {
    // More than one row, or merges still held back, means the states must be merged into one
    // before finalizing.
    val buffer: AggStateBuffer = if (reduction.pendingMergeDepth > 0 || reduction.rowIndex > 1) {
      // ensure buffer is fully merged
      val processedLength = mergeAggStates(reduction.columnVector, reduction.rowIndex)
      AggStateBuffer(reduction.columnVector, processedLength)
    } else {
      reduction
    }

    // With zero rows this yields ClickHouseEmptyValue rather than running a query.
    val result = finalizeAggStates(buffer.columnVector, buffer.rowIndex)

    val finalReturnDatatype = DataTypeHelper.classTagToDataType[T]
    clickhouseToSpark[T](result, finalReturnDatatype, sparkTypeIsNullable = true)
  }

  /** Specifies the Encoder for the intermediate value type
   */
  override def bufferEncoder: Encoder[AggStateBuffer] =
    // Kryo stores the whole buffer, column vector included, as one opaque binary value.
    Encoders.kryo[AggStateBuffer] // Kryo encoder for custom objects

  /** Specifies the Encoder for the final output value type.
   */
  override def outputEncoder: Encoder[T] = implicitly[Encoder[T]]

  /*
   * Uses the Turbine server connection to send an aggregation merge query.
   * The contents of `columnVector` are replaced by the query result
   *
   * @param columnVector Accumulates base64-encoded aggregation states as strings
   * @param size Number of records in `columnVector` to process
   *
   * @return Number of processed records, next available slot in `columnVector`
   */
  private[spark] def mergeAggStates(columnVector: WritableColumnVector, size: Int): Int = {
    // An empty buffer sends no query and stays empty.
    if (size == 0) return 0
    try {
      val base64EncodedStateValues = HdxSummaryAggregator.columnVectorAsStrings(columnVector, size, StandardCharsets.UTF_8)
      val mergeQuery = HdxSummaryAggregator.buildEvaluationQuery(mergeExpr, "value", base64EncodedStateValues)

      // The result rows overwrite the vector from row 0 upward. The query text was already built
      // from copies of the old contents.
      val records = turbineServer.executeQuery(mergeQuery).toSeq

      records.map(_.getValue(0).asString).zipWithIndex.foreach { // TODO avoid extra pass for zipWithIndex and/or toSeq
        case (s: String, row) => columnVector.putByteArray(row, s.getBytes(StandardCharsets.UTF_8))
        case (_, row) => throw new IllegalArgumentException(s"Non-string value encountered in aggregation merge query result (row $row)")
      }

      // Calculate the number of processed records and any remaining, non-processed records
      val remainingRows = size - records.length

      // Clear remaining rows to ensure no stale data
      if (remainingRows > 0) {
        // Nulling the tail matters because columnVectorAsStrings skips null rows, so stale states
        // are not merged again.
        columnVector.putNulls(records.length, remainingRows)
      }

      // This count becomes the buffer's new rowIndex, the next free slot.
      records.length
    } catch {
      case e: Exception =>
        logError("Failed to process aggregate query", e)
        throw e
    }
  }

  /*
   * Uses the Turbine server connection to send an aggregation finalize query.
   *
   * @param columnVector Accumulates base64-encoded aggregation states as strings
   * @param size Number of records in `columnVector` to process
   *
   * @return Returns the finalized ClickHouse value
   */
  private[spark] def finalizeAggStates(columnVector: WritableColumnVector, size: Int): com.clickhouse.data.ClickHouseValue = {
    if (size == 0) return com.clickhouse.data.value.ClickHouseEmptyValue.INSTANCE

    def finalizeResultsMergeable() = {
      val finalizeQuery = HdxSummaryAggregator.buildEvaluationQuery(finalExpr, "value", HdxSummaryAggregator.columnVectorAsStrings(columnVector, size, StandardCharsets.UTF_8))
      turbineServer.executeQuery(finalizeQuery).toSeq match {
        case e if e.isEmpty =>
          throw new IllegalStateException("No records returned from finalize aggregation query, expected 1")

        // A single row with a single column is the only accepted result shape.
        case Seq(cr) if cr.size() == 1 =>
          cr.getValue(0)

        case Seq(cr) =>
          throw new IllegalStateException(s"Unexpected number of columns (${cr.size()}) returned during finalize aggregation, expected 1")

        case _ =>
          throw new IllegalStateException(s"More than one result returned during finalize aggregation, expected 1")
      }
    }

    // When the return datatype is not mergeable and unioning groups
    // together is required, single-executor mode bypasses the
    // finalize aggregation query and reads the first state's bytes
    // as one RowBinary value of the return type.
    //
    // Notably, this only works if the state field returned from
    // turbine has the binary layout of the desired result.
    def finalizeResultsUnmergeable() = {
      val base64EncodedStateValues = HdxSummaryAggregator.columnVectorAsStrings(columnVector, size, StandardCharsets.UTF_8)
      // Only the first non-null state is decoded. Any further states are ignored.
      val base64EncodedStateValue = base64EncodedStateValues.head

      // avoid string conversion
      val decodedBytes = Base64.getDecoder.decode(base64EncodedStateValue)

      // The value's type comes from returnType. The raw decoded state bytes are read as one
      // RowBinary value of that type, which only fits when state and result share a binary layout.
      val column = ClickHouseColumn.of("result", returnType)
      HdxSummaryAggregator.newValue(column) match {
        case _: ClickHouseArrayValue[_] =>
          throw new UnsupportedOperationException(
            s"Summary return type ${returnType} is not supported with ${HdxConnectionInfo.OPT_FORCE_SINGLE_EXECUTOR_SCAN}=true")
        case _ =>
          ClickHouseDataStreamFactory.getInstance().getProcessor(HdxSummaryAggregator.RowBinaryConfig,
            ClickHouseInputStream.of(decodedBytes), null, null, java.util.List.of(column)).records().iterator().next().getValue(0)
      }
    }

    try {
      if (singleExecutorMode) {
        finalizeResultsUnmergeable()
      } else {
        finalizeResultsMergeable()
      }
    } catch {
      case e: Exception =>
        logError("Failed to finalize aggregate query", e)
        throw e
    }
  }
}

object HdxSummaryAggregator extends Serializable {
  private val ValueConfig = new com.clickhouse.client.ClickHouseConfig
  private val RowBinaryConfig = new com.clickhouse.client.ClickHouseConfig(
    java.util.Map.of[ClickHouseOption, java.io.Serializable](ClickHouseClientOption.FORMAT, ClickHouseFormat.RowBinary))
  private[spark] def newValue(column: ClickHouseColumn) =
    column.newValue(ValueConfig)

  /*
   * Creates an evaluation query that calculates the given SQL expression
   * over the (Base64-encoded) aggregation state strings found in `values`
   */
  def buildEvaluationQuery(expression: String, freeVariable: String, values: Seq[String]): String = {
    // The first entry is the column header, so the string list becomes one column named by
    // `freeVariable`. Single quotes are backslash-escaped. For values ("YWJj") and "value" this
    // yields `VALUES ('value String', 'YWJj')`.
    val valuesClause = (s"$freeVariable String" +: values).map(_.replace("'", "\\'")).map(valueOrHeader =>
      s"'$valueOrHeader'"
    ).mkString("VALUES (", ", ", ")")

    s"SELECT $expression FROM $valuesClause"
  }

  /*
   * Converts the non-null values in the first `rowCount` rows of `columnVector` to strings
   */
  def columnVectorAsStrings(columnVector: WritableColumnVector,
                            rowCount: Int,
                            charset: Charset): Seq[String] = {
    val buf = Seq.newBuilder[String]
    // Null rows are skipped, so the result can be shorter than `rowCount`.
    for (i <- 0 until rowCount if !columnVector.isNullAt(i)) {
      buf += new String(columnVector.getBinary(i), charset)
    }
    buf.result()
  }
}
