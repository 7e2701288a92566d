// Stand-in for the Valrivio query engine turbine_server, which can't be had here (see the README). Started as
// `turbine_server --config <ini>` from the launcher the stubs build bundles; serves /ready, and the merge and finalize
// queries the summary aggregator sends over base64 states of sum and count, computed for real.
package io.valrivio.stubs

import com.sun.net.httpserver.{HttpExchange, HttpServer}

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.{InetAddress, InetSocketAddress}
import java.nio.file.{Files, Paths}
import java.nio.{ByteBuffer, ByteOrder}
import java.util.Base64
import scala.io.Source
import scala.util.Using

object TurbineServerStub {
  private val State = """base64Decode\(value\)::AggregateFunction\((\w+)(?:,\s*(\w+))?\)"""
  private val MergeQuery = s"""(?s)SELECT base64Encode\\((\\w+)MergeState\\($State\\)::String\\) FROM VALUES \\((.*)\\)""".r
  private val FinalizeQuery = s"""(?s)SELECT (\\w+)Merge\\($State\\) FROM VALUES \\((.*)\\)""".r
  private val Quoted = """'((?:[^'\\]|\\.)*)'""".r

  /** An aggregate function's state: merged from serialized states, and finalized to a typed value. */
  private sealed trait Aggregate {
    def resultType: String
    def merge(states: Seq[Array[Byte]]): Array[Byte]
    def finalValue(state: Array[Byte]): Any
  }

  /** sum: the running sum, as the little-endian bytes of its result type. */
  private final case class Sum(argType: String) extends Aggregate {
    /**
     * ClickHouse's sum also accepts Decimal arguments, which this stub rejects as an illegal type.
     */
    val resultType: String =
      if (argType.startsWith("UInt")) "UInt64"
      else if (argType.startsWith("Int")) "Int64"
      else if (argType.startsWith("Float")) "Float64"
      else throw new IllegalArgumentException(s"Illegal type $argType of argument for aggregate function sum")

    private def le(bytes: Array[Byte]) = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    private def bytesOf(fill: ByteBuffer => ByteBuffer) = fill(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)).array()

    def merge(states: Seq[Array[Byte]]): Array[Byte] =
      if (resultType == "Float64") bytesOf(_.putDouble(states.map(le(_).getDouble).sum))
      else bytesOf(_.putLong(states.map(le(_).getLong).sum))

    def finalValue(state: Array[Byte]): Any = resultType match {
      case "UInt64" => new BigInteger(java.lang.Long.toUnsignedString(le(state).getLong))
      case "Int64" => le(state).getLong
      case "Float64" => le(state).getDouble
    }
  }

  /** count: the count as unsigned LEB128. */
  private case object Count extends Aggregate {
    val resultType = "UInt64"

    private def read(state: Array[Byte]): Long =
      state.zipWithIndex.foldLeft(0L) { case (n, (b, i)) => n | ((b & 0x7fL) << (7 * i)) }

    def merge(states: Seq[Array[Byte]]): Array[Byte] = {
      val out = new ByteArrayOutputStream()
      var n = states.map(read).sum
      while ((n & ~0x7fL) != 0) { out.write(((n & 0x7f) | 0x80).toInt); n >>>= 7 }
      out.write(n.toInt)
      out.toByteArray
    }

    def finalValue(state: Array[Byte]): Any = new BigInteger(java.lang.Long.toUnsignedString(read(state)))
  }

  /**
   * Only sum and count states are merged and finalized here, while ClickHouse handles the states
   * of any aggregate function; every other function answers error 43.
   */
  private def aggregate(function: String, stateFunction: String, argType: String): Aggregate = (function, stateFunction) match {
    case ("sum", "sum") => Sum(Option(argType).getOrElse(""))
    case ("count", "count") => Count
    case _ => throw new IllegalArgumentException(s"Unknown aggregate function $function over AggregateFunction($stateFunction)")
  }

  /** The base64 states of `VALUES ('value String', '<state>', ...)`. */
  private def states(values: String): Seq[Array[Byte]] = {
    val items = Quoted.findAllMatchIn(values).map(_.group(1).replace("\\'", "'")).toList
    require(items.headOption.contains("value String"), s"Unexpected VALUES structure: ${items.headOption.getOrElse("")}")
    items.tail.map(Base64.getDecoder.decode)
  }

  private def query(exchange: HttpExchange): Unit = {
    val sql = StubHttp.body(exchange)
    try sql match {
      case MergeQuery(function, stateFunction, argType, values) =>
        val merged = aggregate(function, stateFunction, argType).merge(states(values))
        StubHttp.respondRows(exchange, Seq("merged" -> "String"), Seq(Seq(Base64.getEncoder.encodeToString(merged))))
      case FinalizeQuery(function, stateFunction, argType, values) =>
        val agg = aggregate(function, stateFunction, argType)
        StubHttp.respondRows(exchange, Seq("result" -> agg.resultType), Seq(Seq(agg.finalValue(agg.merge(states(values))))))
      case _ =>
        StubHttp.error(exchange, 500, 46, s"The engine stand-in doesn't answer this query: $sql. (UNKNOWN_FUNCTION)")
    } catch {
      case e: IllegalArgumentException => StubHttp.error(exchange, 500, 43, s"${e.getMessage}. (ILLEGAL_TYPE_OF_ARGUMENT)")
    }
  }

  def main(args: Array[String]): Unit = {
    val iniPath = args.sliding(2).collectFirst { case Array("--config", path) => path }.getOrElse {
      System.err.println("usage: turbine_server --config <ini>")
      sys.exit(2)
    }
    val ini = Using.resource(Source.fromFile(iniPath))(_.getLines().toList)
      .map(_.split("=", 2)).collect { case Array(key, value) => key.trim -> value.trim }.toMap

    val tokenFile = Paths.get(ini("admin_token_file"))
    if (!Files.isRegularFile(tokenFile) || Files.readString(tokenFile).trim.isEmpty) {
      System.err.println(s"turbine_server: can't sync config from ${ini("api_url")}: admin token file $tokenFile is missing or empty")
      sys.exit(1)
    }

    val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, ini("http_port").toInt), 0)
    server.createContext("/ready", exchange => StubHttp.respond(exchange, 200, "READY"))
    server.createContext("/", exchange => query(exchange))
    server.start()
    println(s"turbine_server stand-in ready on port ${ini("http_port")}")
  }
}
