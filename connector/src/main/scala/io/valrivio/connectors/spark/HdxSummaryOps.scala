package io.valrivio.connectors.spark

import com.clickhouse.jdbc.ClickHouseDriver
import io.valrivio.connectors.{HdxAuthMode, HdxClusterConfig}
import io.valrivio.connectors.util.implicits.StringQuoteOps
import org.apache.spark.internal.Logging

import java.util.Properties
import scala.util.Using

/**
 * Reads a summary table's aggregates from the cluster's DESCRIBE TABLE.
 */
trait HdxSummaryOps extends Logging {
  /**
   * @param table `db.table`
   * @return one [[HdxAggInfo]] for each summary alias: each column whose default expression is a -Merge( call
   */
  def getSummaryAggInfos(cluster: HdxClusterConfig, table: String): Seq[HdxAggInfo] = {
    val props = new Properties()
    cluster.authMode match {
      case HdxAuthMode.UsernamePassword(username, password) =>
        props.setProperty("user", username)
        props.setProperty("password", password)
      case HdxAuthMode.ServiceAccountToken(token) =>
        // The driver's custom headers are comma-separated key=value pairs, escaped with backslashes
        props.setProperty("custom_http_headers", s"Authorization=Bearer ${token.replace("\\", "\\\\").replace(",", "\\,")}")
    }
    val quotedTable = table.split('.').map(_.quoteIfNotQuoted('`')).mkString(".")

    val columns = Using.Manager { use =>
      val connection = use(new ClickHouseDriver().connect(cluster.jdbcUrl, props))
      val rs = use(use(connection.createStatement()).executeQuery(s"DESCRIBE TABLE $quotedTable"))
      Iterator.continually(rs.next()).takeWhile(identity).map(_ => HdxSummaryUtils.extractColumnDescription(rs)).toList
    }.get
    logDebug(s"DESCRIBE TABLE $quotedTable: $columns")

    val describe = DescribeQueryResult(columns)
    columns.filter(_.default_expression.exists(_.contains("Merge("))).flatMap { column =>
      HdxSummaryUtils.getHdxAggInfoFromDescribe(describe, column.name)
    }
  }
}
