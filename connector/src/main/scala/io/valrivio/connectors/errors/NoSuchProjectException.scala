package io.valrivio.connectors.errors

/**
 * Unchecked; the message reports db as a project missing from the Valrivio cluster.
 */
case class NoSuchProjectException(db: String)
  extends RuntimeException(s"No such project: $db on Valrivio cluster")
