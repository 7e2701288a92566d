package io.valrivio.connectors

import io.valrivio.connectors.HdxConnectionInfo._

/**
 * Where the Valrivio cluster is, how to authenticate to it, and how the local engine and the summary
 * aggregator run. Compared with == by the engine singleton, and serialized with the aggregator.
 *
 * @param apiUrl  the cluster API, where username/password sessions log in
 * @param jdbcUrl the cluster's ClickHouse-compatible query endpoint
 * @param querySocketTimeoutMs an Integer, as the engine client's options hold Serializable values
 */
final case class HdxClusterConfig(
  apiUrl: String,
  jdbcUrl: String,
  authMode: HdxAuthMode,
  bufferSize: Option[Int] = None,
  maxPendingMergeDepth: Option[Int] = None,
  forceSingleExecutorScan: Boolean = false,
  engineStartupTimeoutMs: Option[Long] = None,
  querySocketTimeoutMs: Option[Integer] = None,
  turbineCmdDockerName: Option[String] = None,
  maxConcurrentPartitions: Option[Int] = None,
)

object HdxClusterConfig {
  /**
   * Reads a config from options keyed by [[HdxConnectionInfo]]. Credentials are a user and password, or else a
   * service account token.
   */
  def fromOpts(opts: Map[String, String]): HdxClusterConfig = {
    def required(key: String): String =
      opts.getOrElse(key, throw new IllegalArgumentException(s"Missing required option: $key"))

    val authMode = (opts.get(OPT_USER), opts.get(OPT_SERVICE_ACCOUNT_TOKEN)) match {
      case (Some(user), _) => HdxAuthMode.UsernamePassword(user, required(OPT_PASSWORD))
      case (None, Some(token)) => HdxAuthMode.ServiceAccountToken(token)
      case (None, None) =>
        throw new IllegalArgumentException(
          s"Missing credentials: set $OPT_USER and $OPT_PASSWORD, or $OPT_SERVICE_ACCOUNT_TOKEN")
    }

    HdxClusterConfig(
      apiUrl = required(OPT_API_URL),
      jdbcUrl = required(OPT_JDBC_URL),
      authMode = authMode,
      bufferSize = opts.get(OPT_BUFFER_SIZE).map(_.toInt),
      maxPendingMergeDepth = opts.get(OPT_MAX_PENDING_MERGE_DEPTH).map(_.toInt),
      forceSingleExecutorScan = opts.get(OPT_FORCE_SINGLE_EXECUTOR_SCAN).exists(_.toBoolean),
      engineStartupTimeoutMs = opts.get(OPT_ENGINE_STARTUP_TIMEOUT_MS).map(_.toLong),
      querySocketTimeoutMs = opts.get(OPT_QUERY_SOCKET_TIMEOUT_MS).map(Integer.valueOf),
      turbineCmdDockerName = opts.get(OPT_TURBINE_CMD_DOCKER_NAME),
      maxConcurrentPartitions = opts.get(OPT_MAX_CONCURRENT_PARTITIONS).map(_.toInt),
    )
  }
}
