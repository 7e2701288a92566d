/*
 * Checks the RequestDeadlines extensions for Apache HttpClient 5 against a local server that
 * answers every request after 3 seconds. The client must fail at the context's deadline and must
 * not send a request whose deadline has already passed. The retry strategy must decline a retry
 * whose delay would land past the deadline.
 */
package io.valrivio.connectors.api

import com.sun.net.httpserver.HttpServer
import io.valrivio.connectors.api.RequestDeadlines.implicits._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}
import org.apache.hc.client5.http.classic.methods.HttpGet
import org.apache.hc.client5.http.impl.DefaultHttpRequestRetryStrategy
import org.apache.hc.client5.http.impl.classic.HttpClients
import org.apache.hc.client5.http.protocol.HttpClientContext
import org.apache.hc.core5.http.message.BasicHttpResponse
import org.apache.hc.core5.util.TimeValue

import java.io.InterruptedIOException
import java.net.{InetAddress, InetSocketAddress, SocketTimeoutException}
import java.util.concurrent.atomic.AtomicInteger
import scala.concurrent.duration._

class RequestDeadlinesTest {
  /**
   * Counts the requests that reached the server, which shows that an expired deadline sends
   * nothing.
   */
  private val requests = new AtomicInteger()
  // Answers after 3 s
  private val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, 0), 0)
  server.createContext("/", exchange => {
    requests.incrementAndGet()
    Thread.sleep(3000)
    exchange.sendResponseHeaders(200, -1)
    exchange.close()
  })
  // A cached thread pool lets the 3-second handler serve overlapping requests instead of queueing
  // them.
  server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool())
  server.start()

  // The socket timeouts are clamped after the retry element, as in the documented usage
  private val client = HttpClients.custom()
    .setRetryStrategy(DefaultHttpRequestRetryStrategy.INSTANCE.enforcingRequestDeadlines)
    .enforcingRequestDeadlines
    .build()

  /**
   * JUnit builds a new instance for each test, so each test gets its own client and server, and
   * this closes them both afterwards.
   */
  @AfterEach def stop(): Unit = {
    client.close()
    server.stop(0)
  }

  /**
   * The deadline is by-name, so it is evaluated when get runs, just before the request. The
   * response handler discards the response.
   */
  private def get(deadline: => Deadline): Unit =
    client.execute(new HttpGet(s"http://localhost:${server.getAddress.getPort}/"), HttpClientContext.create().withDeadline(deadline), _ => ())

  @Test def clientTimesOutAtTheDeadlineAndSendsNothingPastIt(): Unit = {
    // A 1-second deadline against a 3-second reply times out on the socket after the request was
    // sent, so the count is 1.
    assertThrows(classOf[SocketTimeoutException], () => get(1.second.fromNow))
    assertEquals(1, requests.get)

    // A deadline already 1 second past fails before anything is sent, so the count stays at 1.
    assertThrows(classOf[InterruptedIOException], () => get(-1.second.fromNow))
    assertEquals(1, requests.get)
  }

  @Test def retryStrategyRefusesRetriesThatDoNotFitTheDeadline(): Unit = {
    // Retries 503s after 2 s
    val strategy = new DefaultHttpRequestRetryStrategy(3, TimeValue.ofSeconds(2)).enforcingRequestDeadlines
    val response = new BasicHttpResponse(503)
    // With no deadline, the 2-second retry delay is allowed. With 3 seconds left there is room for
    // the delay, but with 2 seconds left there isn't, so that retry is refused.
    assertTrue(strategy.retryRequest(response, 1, HttpClientContext.create()))
    assertTrue(strategy.retryRequest(response, 1, HttpClientContext.create().withDeadline(3.seconds.fromNow)))
    assertFalse(strategy.retryRequest(response, 1, HttpClientContext.create().withDeadline(2.seconds.fromNow)))
  }
}
