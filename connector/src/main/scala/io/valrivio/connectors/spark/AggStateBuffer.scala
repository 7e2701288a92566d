package io.valrivio.connectors.spark

import org.apache.spark.sql.execution.vectorized.WritableColumnVector

import java.io.Serializable

/**
 * @param rowIndex current row being written, and therefore also the *count of rows* in the buffer
 * @param pendingMergeDepth How many more merges needed to "complete" the current row.
 *                          For example, in a depth-2 binary tree, the left-most leaf
 *                          has a depth of 2.
 */
case class AggStateBuffer(columnVector: WritableColumnVector,
                          rowIndex: Int,
                          pendingMergeDepth: Int = 0) extends Serializable
