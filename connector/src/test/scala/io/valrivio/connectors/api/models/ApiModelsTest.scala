/*
 * Checks that Jackson with the Scala module reads the cluster API's paginated response models.
 * Snake_case keys must fill the camelCase fields, JSON null must become None and unknown keys must
 * be ignored. The page response must report whether it has neighbouring pages.
 */
package io.valrivio.connectors.api.models

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule

class ApiModelsTest {
  private val mapper = new ObjectMapper().registerModule(DefaultScalaModule)

  @Test def catalogUrlsResponseReadsSnakeCase(): Unit = {
    // total_rows is beyond the Int range, so it has to land in a Long, and previous is JSON null,
    // so it becomes None.
    val json = """{"next": "https://cluster/catalog?cursor=abc", "previous": null, "results": [{"url": "a"}],
                 |"total_count": 3, "total_rows": 5000000000, "unknown_field": true}""".stripMargin
    val response = mapper.readValue(json, classOf[CatalogUrlsApiResponse])
    assertEquals(Some("https://cluster/catalog?cursor=abc"), response.next)
    assertEquals(None, response.previous)
    assertEquals("a", response.results.head.get("url").asText())
    assertEquals(Some(3), response.totalCount)
    assertEquals(Some(5000000000L), response.totalRows)
  }

  @Test def pageNumberResponseKnowsItsNeighbours(): Unit = {
    // At current page 1 of 6, hasNext holds but hasPrevious doesn't, even though previous is given
    // as 0.
    val json = """{"results": ["x", "y"], "count": 12, "current": 1, "num_pages": 6, "next": 2, "previous": 0, "extra": 1}"""
    val page = mapper.readValue(json, classOf[PageNumberPaginatedResponse[String]])
    assertEquals(List("x", "y"), page.results)
    assertEquals(6, page.numPages)
    assertTrue(page.hasNext)
    assertFalse(page.hasPrevious)
  }
}
