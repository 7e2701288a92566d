// Part of the stand-ins for the engine and the Valrivio cluster (see the README): what both answer with over HTTP.
package io.valrivio.stubs

import com.clickhouse.data.format.BinaryStreamUtils
import com.clickhouse.data.{ClickHouseCompression, ClickHouseOutputStream}
import com.sun.net.httpserver.HttpExchange

import java.math.BigInteger
import java.nio.charset.StandardCharsets.UTF_8

object StubHttp {
  def body(exchange: HttpExchange): String = new String(exchange.getRequestBody.readAllBytes(), UTF_8).trim

  def respond(exchange: HttpExchange, status: Int, text: String, contentType: String = "text/plain; charset=UTF-8"): Unit = {
    val bytes = text.getBytes(UTF_8)
    exchange.getResponseHeaders.set("Content-Type", contentType)
    exchange.sendResponseHeaders(status, bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  /** A ClickHouse-style error, which the ClickHouse client raises as a ClickHouseException with that code. */
  def error(exchange: HttpExchange, status: Int, code: Int, message: String): Unit = {
    exchange.getResponseHeaders.set("X-ClickHouse-Exception-Code", code.toString)
    respond(exchange, status, s"Code: $code. DB::Exception: $message\n")
  }

  /**
   * Answers with `rows` in RowBinaryWithNamesAndTypes, LZ4-compressed in ClickHouse's framing when the client asked
   * for that (compress=1). Values: String, UInt8, Int8, Int64, UInt64 (a BigInteger) and Float64.
   */
  def respondRows(exchange: HttpExchange, columns: Seq[(String, String)], rows: Seq[Seq[Any]]): Unit = {
    val compress = Option(exchange.getRequestURI.getRawQuery).exists(_.split('&').contains("compress=1"))
    exchange.getResponseHeaders.set("X-ClickHouse-Format", "RowBinaryWithNamesAndTypes")
    exchange.getResponseHeaders.set("X-ClickHouse-Timezone", "UTC")
    exchange.sendResponseHeaders(200, 0)
    val out = ClickHouseOutputStream.of(exchange.getResponseBody, 8192,
      if (compress) ClickHouseCompression.LZ4 else ClickHouseCompression.NONE, -1, null) // -1: the default level
    try {
      out.writeVarInt(columns.size)
      columns.foreach { case (name, _) => out.writeUnicodeString(name) }
      columns.foreach { case (_, chType) => out.writeUnicodeString(chType) }
      for (row <- rows; (value, (_, chType)) <- row.zip(columns)) chType match {
        case "String" => out.writeUnicodeString(value.toString)
        case "UInt8" => BinaryStreamUtils.writeUnsignedInt8(out, value.asInstanceOf[Int])
        case "Int8" => BinaryStreamUtils.writeInt8(out, value.asInstanceOf[Int])
        case "Int64" => BinaryStreamUtils.writeInt64(out, value.asInstanceOf[Long])
        case "UInt64" => BinaryStreamUtils.writeUnsignedInt64(out, value.asInstanceOf[BigInteger])
        case "Float64" => BinaryStreamUtils.writeFloat64(out, value.asInstanceOf[Double])
      }
    } finally {
      out.close()
      exchange.close()
    }
  }
}
