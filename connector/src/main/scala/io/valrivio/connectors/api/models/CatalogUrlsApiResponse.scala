/*
 * Holds one page of a paginated JSON response, read through Jackson: links to the next and
 * previous pages, the raw result nodes, and optional totals. The companion object names the query
 * parameters that go with it.
 */
package io.valrivio.connectors.api.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.{JsonNode, PropertyNamingStrategies}
import com.fasterxml.jackson.databind.annotation.{JsonDeserialize, JsonNaming}

/**
 * Unknown fields are ignored. Fields map to snake case, e.g. totalRows reads total_rows.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(classOf[PropertyNamingStrategies.SnakeCaseStrategy])
case class CatalogUrlsApiResponse(
        next: Option[String],
        previous: Option[String],
        results: List[JsonNode],
        totalCount: Option[Int],
        @JsonDeserialize(contentAs = classOf[java.lang.Long])
        totalRows: Option[Long]
)
/**
 * Only query parameter names live here, with no values and no URL building.
 */
object CatalogUrlsApiResponse {
    val CURSOR_QUERY_PARAM: String = "cursor"
    val INCLUDE_TOTALS_QUERY_PARAM: String = "include_totals"
}
