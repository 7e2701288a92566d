/*
 * Unchecked exception whose message names the missing table as db.table.
 */
package io.valrivio.connectors.errors

case class NoSuchTableException(db: String, table: String)
  extends RuntimeException(s"No such table: $db.$table")
