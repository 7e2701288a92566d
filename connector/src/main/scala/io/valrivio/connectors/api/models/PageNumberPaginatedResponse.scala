/*
 * Holds one page of a list response that Jackson reads from snake_case JSON (numPages from
 * num_pages), ignoring unknown fields. Next and previous pages are page numbers.
 */
package io.valrivio.connectors.api.models

import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(classOf[PropertyNamingStrategies.SnakeCaseStrategy])
@JsonIgnoreProperties(ignoreUnknown = true)
final case class PageNumberPaginatedResponse[A](
  results: List[A],
  count: Int,
  current: Int,
  numPages: Int,
  next: Int,
  previous: Int
) {
  /**
   * Any value above zero counts as a next page: next = 3 gives true, and 0 gives false.
   */
  val hasNext: Boolean = next > 0

  val hasPrevious: Boolean = previous > 0
}

object PageNumberPaginatedResponse {
  val PAGE_QUERY_PARAM: String = "page"
}
