/*
 * Gathers one Spark catalog's settings from SQLConf into a case-insensitive map.
 */
package org.apache.spark.sql.connector.catalog

import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.util.CaseInsensitiveStringMap

import scala.jdk.CollectionConverters._

object ConfigUtils {
  /** The options of catalog `name`: the spark.sql.catalog.<name>.* entries, without that prefix. */
  def catalogOptions(name: String, conf: SQLConf): CaseInsensitiveStringMap = {
    val prefix = s"spark.sql.catalog.$name."
    // For example, with name hdx, spark.sql.catalog.hdx.api_url becomes api_url. The prefix ends
    // in a dot, so spark.sql.catalog.hdx itself is left out.
    val options = conf.getAllConfs.collect {
      case (key, value) if key.startsWith(prefix) => key.stripPrefix(prefix) -> value
    }
    new CaseInsensitiveStringMap(options.asJava)
  }
}
