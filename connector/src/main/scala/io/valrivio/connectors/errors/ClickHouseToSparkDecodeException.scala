/*
 * Unchecked exception that keeps both a message and the underlying cause of a decode failure.
 */
package io.valrivio.connectors.errors

class ClickHouseToSparkDecodeException(message: String, cause: Throwable) extends RuntimeException(message, cause)
