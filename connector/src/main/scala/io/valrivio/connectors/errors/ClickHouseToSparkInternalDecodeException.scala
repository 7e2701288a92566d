/*
 * Checked exception that holds only a message and no underlying cause.
 */
package io.valrivio.connectors.errors

class ClickHouseToSparkInternalDecodeException(message: String) extends Exception(message)
