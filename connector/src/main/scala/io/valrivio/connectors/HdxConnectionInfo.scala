/*
 * Names the option keys the connector reads. HdxClusterConfig.fromOpts reads the connection,
 * credential and engine keys. The scan-limit keys are the same strings that the scan-limit
 * exceptions in ErrorsTest report as their option.
 */
package io.valrivio.connectors

/**
 * The option keys the connector reads; each key is the constant's name after OPT_, in lower case.
 */
object HdxConnectionInfo {
  /**
   * api_url and jdbc_url are required. The credentials are user with password, or else
   * service_account_token, and user wins when both are set.
   */
  val OPT_API_URL = "api_url"
  val OPT_JDBC_URL = "jdbc_url"
  val OPT_USER = "user"
  val OPT_PASSWORD = "password"
  val OPT_SERVICE_ACCOUNT_TOKEN = "service_account_token"

  /**
   * These are optional engine settings, and an absent key gives None. Numeric values go through
   * toInt or toLong, so a non-numeric value throws NumberFormatException.
   */
  val OPT_BUFFER_SIZE = "buffer_size"
  val OPT_MAX_PENDING_MERGE_DEPTH = "max_pending_merge_depth"
  val OPT_FORCE_SINGLE_EXECUTOR_SCAN = "force_single_executor_scan"
  val OPT_ENGINE_STARTUP_TIMEOUT_MS = "engine_startup_timeout_ms"
  val OPT_QUERY_SOCKET_TIMEOUT_MS = "query_socket_timeout_ms"
  val OPT_TURBINE_CMD_DOCKER_NAME = "turbine_cmd_docker_name"
  val OPT_MAX_CONCURRENT_PARTITIONS = "max_concurrent_partitions"

  val OPT_SCAN_TIMERANGE_REQUIRED = "scan_timerange_required"
  val OPT_SCAN_MAX_TIMERANGE_SEC = "scan_max_timerange_sec"
  val OPT_SCAN_MAX_HDX_COLUMNS_TO_READ = "scan_max_hdx_columns_to_read"
  val OPT_SCAN_MAX_HDX_PARTITIONS = "scan_max_hdx_partitions"
  val OPT_SCAN_MAX_HDX_ROWS = "scan_max_hdx_rows"
  val OPT_SCAN_HDX_CATALOG_TIMEOUT_MS = "scan_hdx_catalog_timeout_ms"
}
