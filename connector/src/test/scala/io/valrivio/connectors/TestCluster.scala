package io.valrivio.connectors

import io.valrivio.stubs.ClusterStub
import org.apache.spark.sql.SparkSession

import java.nio.file.Files
import java.util.Base64

/** The JVM's one SparkSession and cluster stand-in, shared by the tests. */
object TestCluster {
  val User = "analyst"
  val Password = "s3cret"
  val Token = "sa-token"
  val Table = "logs.requests_summary"

  lazy val stub: ClusterStub = {
    val tsv = Files.createTempFile("requests_summary", ".tsv")
    Files.writeString(tsv, Seq(
      "key\tString",
      "bytes_state\tAggregateFunction(sum, UInt64)",
      "total_bytes\tUInt64\tALIAS\tsumMerge(`bytes_state`)",
      "hits_state\tAggregateFunction(count)",
      "hits\tUInt64\tALIAS\tcountMerge(`hits_state`)",
    ).mkString("\n"))
    ClusterStub.start(0, User, Password, Token, Map(Table -> tsv))
  }

  def opts(user: String = User, password: String = Password): Map[String, String] = Map(
    "api_url" -> s"http://localhost:${stub.port}/config/v1",
    "jdbc_url" -> s"jdbc:clickhouse:http://localhost:${stub.port}",
    "user" -> user,
    "password" -> password,
    "buffer_size" -> "2", // small enough that reduce merges through the engine
  )

  lazy val spark: SparkSession = SparkSession.builder()
    .master("local[2]")
    .config("spark.ui.enabled", "false")
    .config("spark.sql.shuffle.partitions", "2")
    .config("spark.sql.extensions", "io.valrivio.connectors.spark.SummaryUdfExtension")
    .getOrCreate()

  /** sum state: the sum's little-endian bytes; count state: the count as LEB128 (below 128, one byte). */
  def sumState(n: Long): String =
    Base64.getEncoder.encodeToString(java.nio.ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN).putLong(n).array())
  def countState(n: Int): String = Base64.getEncoder.encodeToString(Array(n.toByte))
}
