package io.valrivio.example

import io.valrivio.connectors.HdxClusterConfig
import io.valrivio.connectors.spark.HdxUdfRegistry
import org.apache.spark.sql.SparkSession

/**
 * Summary tables end to end: registers the summary aliases of a table on the cluster, then aggregates summary rows
 * (base64 aggregate states, as the cluster stores them) with hdxAgg. Arguments `key=value` override the options.
 */
object SummaryTablesExample {
  def main(args: Array[String]): Unit = {
    val opts = Map(
      "api_url" -> "http://localhost:8089/config/v1",
      "jdbc_url" -> "jdbc:clickhouse:http://localhost:8089",
      "user" -> "analyst",
      "password" -> "s3cret",
      // Small, so that reduce merges the states through the engine
      "buffer_size" -> "2",
    ) ++ args.map(_.split("=", 2)).collect { case Array(key, value) => key -> value }

    val spark = SparkSession.builder().appName("summary-tables-example").master("local[2]").getOrCreate()
    spark.sparkContext.setLogLevel("WARN")

    HdxUdfRegistry.registerSummaryTable(spark, "logs.requests_summary", HdxClusterConfig.fromOpts(opts))

    spark.read.option("header", "true").csv("summary_rows.csv").createOrReplaceTempView("requests_summary")
    spark.sql(
      "SELECT key, hdxAgg('total_bytes'), hdxAgg('hits') FROM requests_summary GROUP BY key ORDER BY key"
    ).show()

    spark.stop()
    // The local engine runs until the JVM exits, when its shutdown hook stops it
    sys.exit(0)
  }
}
