package io.valrivio.connectors.partitionreader

import io.valrivio.connectors.HdxClusterConfig

/**
 * The engine's ini file: the HTTP port it serves queries on, what its config sync needs, and where it keeps data.
 */
object TurbineIni {
  private val SecretLine = "(?m)^(\\s*\\w*(?:password|secret|token|key)\\s*=).*$".r

  def apply(info: HdxClusterConfig, adminTokenFile: String, hdxFsPath: String, maxConcurrentPartitions: Option[Int]): String = {
    val lines = Seq(
      "[turbine]",
      s"http_port = ${TurbineServerSingleton.TurbineServerPort}",
      s"api_url = ${info.apiUrl}",
      s"admin_token_file = $adminTokenFile",
      s"hdxfs_path = $hdxFsPath",
    ) ++ maxConcurrentPartitions.map(n => s"max_concurrent_partitions = $n")
    lines.mkString("", "\n", "\n")
  }

  /** The line logged about an ini, with the values of secret keys masked. */
  def logMessage(ini: String): String =
    s"Turbine ini:\n${SecretLine.replaceAllIn(ini, m => java.util.regex.Matcher.quoteReplacement(m.group(1) + " ***"))}"
}
