package io.valrivio.connectors.util

/**
 * Unchecked; hdxAgg('cnt') with no summary aggregate registered for cnt gives "No such summary column: cnt".
 */
case class NoSuchSummaryColumnException(alias: String)
  extends RuntimeException(s"No such summary column: $alias")
