package io.valrivio.connectors

/**
 * The scan guardrails: see [[ScanGuardrails]].
 */
final case class HdxScanConfig(
  scanTimerangeRequired: Boolean,
  scanMaxTimerangeSec: Option[Long],
  scanMaxHdxColumnsToRead: Option[Int],
)
