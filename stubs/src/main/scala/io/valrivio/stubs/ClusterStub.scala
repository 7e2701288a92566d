// Stand-in for a Valrivio cluster, which can't be had here (see the README): its API login, and its
// ClickHouse-compatible query endpoint as clickhouse-jdbc talks to it, answering the driver's server-info query and
// DESCRIBE TABLE from a TSV file per table.
package io.valrivio.stubs

import com.sun.net.httpserver.{HttpExchange, HttpServer}

import java.math.BigInteger
import java.net.{InetAddress, InetSocketAddress}
import java.nio.file.{Files, Path, Paths}
import java.util.UUID
import scala.jdk.CollectionConverters._

/**
 * A running cluster stand-in; close() stops it.
 *
 * @param tables each `db.table` and the TSV file of its DESCRIBE columns (name, type, default_type,
 *               default_expression, comment, codec_expression, ttl_expression)
 */
final class ClusterStub private (server: HttpServer, user: String, password: String, token: String,
                                 tables: Map[String, Path]) extends AutoCloseable {
  import ClusterStub._

  def port: Int = server.getAddress.getPort

  override def close(): Unit = server.stop(0)

  private def login(exchange: HttpExchange): Unit = {
    val request = StubHttp.body(exchange)
    def field(name: String) = s""""$name"\\s*:\\s*"((?:[^"\\\\]|\\\\.)*)"""".r
      .findFirstMatchIn(request).map(_.group(1).replaceAll("""\\(.)""", "$1"))

    if (exchange.getRequestMethod == "POST" && field("username").contains(user) && field("password").contains(password)) {
      StubHttp.respond(exchange, 200, s"""{"access_token": "${UUID.randomUUID()}", "expires_in": $SessionLifetimeSec}""", Json)
    } else {
      StubHttp.respond(exchange, 401, """{"detail": "Invalid username or password"}""", Json)
    }
  }

  private def query(exchange: HttpExchange): Unit = {
    val headers = exchange.getRequestHeaders
    val currentUser =
      if (headers.getFirst("X-ClickHouse-User") == user && headers.getFirst("X-ClickHouse-Key") == password) Some(user)
      else if (headers.getFirst("Authorization") == s"Bearer $token") Some(ServiceAccountUser)
      else None
    val sql = StubHttp.body(exchange)

    (currentUser, sql) match {
      case (None, _) =>
        StubHttp.error(exchange, 403, 516, s"${Option(headers.getFirst("X-ClickHouse-User")).getOrElse("default")}: " +
          "Authentication failed: password is incorrect, or there is no user with such name. (AUTHENTICATION_FAILED)")
      case (Some(name), ServerInfoQuery()) =>
        // The driver reads these by position: user, timezone, version, then the settings' defaults
        StubHttp.respondRows(exchange, ServerInfoColumns, Seq(Seq(name, "UTC", Version, 0, -1, "", -1, BigInteger.ZERO, -1, "")))
      case (Some(_), DescribeQuery(db, table)) =>
        tables.get(s"$db.$table") match {
          case Some(file) =>
            val rows = Files.readAllLines(file).asScala.toSeq.filter(_.nonEmpty)
              .map(_.split("\t", -1).toSeq.padTo(DescribeColumns.size, ""))
            StubHttp.respondRows(exchange, DescribeColumns, rows)
          case None =>
            StubHttp.error(exchange, 404, 60, s"Table $db.$table does not exist. (UNKNOWN_TABLE)")
        }
      case (Some(_), _) =>
        // Only the driver's server-info query and DESCRIBE TABLE are answered; any other statement
        // gets error 62 here, where a ClickHouse server would run it.
        StubHttp.error(exchange, 400, 62, s"The cluster stand-in doesn't answer this query: $sql. (SYNTAX_ERROR)")
    }
  }
}

object ClusterStub {
  val Version = "24.8.1.1"
  val ServiceAccountUser = "service_account"
  val SessionLifetimeSec = 3600
  private val Json = "application/json"

  private val ServerInfoQuery = "(?s)select currentUser\\(\\) user, timezone\\(\\) timezone, version\\(\\) version, .*".r
  /**
   * Matches only backtick-quoted names, as in DESCRIBE TABLE `db`.`table`; ClickHouse also accepts
   * unquoted names, which fall through to error 62 here.
   */
  private val DescribeQuery = "(?is)DESCRIBE\\s+TABLE\\s+`([^`]+)`\\.`([^`]+)`\\s*".r
  private val ServerInfoColumns = Seq("user" -> "String", "timezone" -> "String", "version" -> "String",
    "readonly" -> "UInt8", "throw_on_unsupported_query_inside_transaction" -> "Int8",
    "wait_changes_become_visible_after_commit_mode" -> "String", "implicit_transaction" -> "Int8",
    "max_insert_block_size" -> "UInt64", "allow_experimental_lightweight_delete" -> "Int8",
    "custom_jdbc_config" -> "String")
  private val DescribeColumns = Seq("name", "type", "default_type", "default_expression", "comment",
    "codec_expression", "ttl_expression").map(_ -> "String")

  /** Starts a cluster stand-in on `port` of the loopback address (0: any free port). */
  def start(port: Int, user: String, password: String, token: String, tables: Map[String, Path]): ClusterStub = {
    val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, port), 0)
    val stub = new ClusterStub(server, user, password, token, tables)
    server.createContext("/config/v1/login", exchange => stub.login(exchange))
    server.createContext("/", exchange => stub.query(exchange))
    server.start()
    stub
  }

  /** `--port N --user U --password P --token T --table db.table=columns.tsv ...` */
  def main(args: Array[String]): Unit = {
    val pairs = args.grouped(2).collect { case Array(key, value) => key -> value }.toSeq
    def arg(key: String) = pairs.collectFirst { case (`key`, value) => value }.getOrElse {
      System.err.println("usage: ClusterStub --port N --user U --password P --token T --table db.table=columns.tsv ...")
      sys.exit(2)
    }
    val tables = pairs.collect { case ("--table", spec) =>
      val Array(name, file) = spec.split("=", 2)
      name -> Paths.get(file)
    }.toMap

    val stub = start(arg("--port").toInt, arg("--user"), arg("--password"), arg("--token"), tables)
    println(s"Valrivio cluster stand-in on port ${stub.port}: api_url http://localhost:${stub.port}/config/v1, " +
      s"jdbc_url jdbc:clickhouse:http://localhost:${stub.port}; tables ${tables.keys.mkString(", ")}")
  }
}
