package io.valrivio.connectors.api

import org.apache.hc.client5.http.HttpRequestRetryStrategy
import org.apache.hc.client5.http.classic.{ExecChain, ExecChainHandler}
import org.apache.hc.client5.http.config.RequestConfig
import org.apache.hc.client5.http.impl.ChainElement
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder
import org.apache.hc.client5.http.protocol.HttpClientContext
import org.apache.hc.core5.http.protocol.HttpContext
import org.apache.hc.core5.http.{ClassicHttpRequest, ClassicHttpResponse, HttpRequest, HttpResponse}
import org.apache.hc.core5.util.{TimeValue, Timeout}

import java.io.{IOException, InterruptedIOException}
import java.util.concurrent.TimeUnit
import scala.concurrent.duration._
import scala.math.max

/**
 * Supports adding a [[Deadline]] to an [[HttpContext]] and scumbling it into an [[HttpRequestRetryStrategy]] to avoid
 * retrying requests after some absolute point in time.
 *
 * Usage:
 *
 * import RequestDeadlines.implicits._
 *
 * val request: HttpUriRequestBase = //...
 * val deadline: Deadline = // ...
 * val retryStrategy: HttpRequestRetryStrategy = // ...
 *
 * val context = HttpClientContext.create().withDeadline(deadline)
 * client = HttpClients.custom()
 *     .setRetryStrategy(retryStrategy.enforcingRequestDeadlines)
 *     .enforcingRequestDeadlines // this bit makes the client apply socket timeouts based on the deadline
 *     .build()
 *
 * client.execute(request, context) { response =>
 *     // ...
 * }
 */
object RequestDeadlines {
    /**
     * Values stored under this key that are not a Deadline are ignored by deadlineOf.
     */
    private val Attribute = "io.valrivio.connectors.api.request-deadline"

    /**
     * Delegates to the underlying strategy, but refuses a retry whose retry interval would not end before the deadline.
     */
    final class RetryStrategyEnforcingDeadlines(underlying: HttpRequestRetryStrategy) extends HttpRequestRetryStrategy {
        /**
         * Without a deadline every interval fits. The comparison is strict, so a 2 s wait with
         * exactly 2 s left is refused.
         */
        private def fits(context: HttpContext, interval: TimeValue): Boolean = {
            deadlineOf(context).forall { d =>
                interval.toNanoseconds < d.timeLeft.toNanos
            }
        }

        /**
         * The interval is only asked for once the underlying strategy already wants to retry.
         */
        override def retryRequest(request: HttpRequest, exception: IOException, execCount: Int, context: HttpContext) = {
            underlying.retryRequest(request, exception, execCount, context) &&
              fits(context, underlying.getRetryInterval(request, exception, execCount, context))
        }

        override def retryRequest(response: HttpResponse, execCount: Int, context: HttpContext) = {
            underlying.retryRequest(response, execCount, context) &&
              fits(context, underlying.getRetryInterval(response, execCount, context))
        }

        override def getRetryInterval(request: HttpRequest, exception: IOException, execCount: Int, context: HttpContext) = {
            underlying.getRetryInterval(request, exception, execCount, context)
        }

        override def getRetryInterval(response: HttpResponse, execCount: Int, context: HttpContext) = {
            underlying.getRetryInterval(response, execCount, context)
        }
    }

    /**
     * Before executing a request, adjusts the context's `RequestConfig` so socket timeouts will enforce the deadline.
     */
    object TimeoutHandler extends ExecChainHandler {
        /**
         * This is added after the RETRY element, so it runs again on each attempt and clamps to
         * the time left at that attempt.
         */
        override def execute(request: ClassicHttpRequest, scope: ExecChain.Scope, chain: ExecChain): ClassicHttpResponse = {
            val context = HttpClientContext.adapt(scope.clientContext)
            deadlineOf(context).foreach { deadline =>
                enforce(context, deadline)
            }

            chain.proceed(request, scope)
        }

        // missing, disabled or too long timeouts are replaced by the time remaining
        private def clamp(current: Timeout, remaining: Long): Timeout = {
            // Example: a 30 s response timeout with 1200 ms remaining becomes 1200 ms.
            if (current == null || current.isDisabled || current.toMilliseconds > remaining) {
                Timeout.ofMilliseconds(remaining)
            } else {
                current
            }
        }

        private def enforce(context: HttpClientContext, deadline: Deadline): Unit = {
            val remaining = millisLeft(deadline)
            // Throwing here means nothing is sent. If the retry strategy is the enforcing one, it
            // then refuses to retry, since no non-negative interval is shorter than non-positive
            // time left.
            if (deadline.isOverdue() || remaining <= 0L) {
                throw new InterruptedIOException("Request deadline exceeded")
            } else {
                // The copy leaves the old config untouched. Each attempt starts from the config an
                // earlier attempt clamped, so timeouts only ever shrink.
                val current = context.getRequestConfig
                context.setRequestConfig {
                    RequestConfig.copy(current)
                      .setConnectTimeout(        clamp(current.getConnectTimeout,        remaining))
                      .setConnectionRequestTimeout(clamp(current.getConnectionRequestTimeout, remaining))
                      .setResponseTimeout(         clamp(current.getResponseTimeout,         remaining))
                      .build()
                }
            }
        }
    }

    trait EnforcesRequestDeadlines[A] {
        def enforcingRequestDeadlines(a: A): A
    }

    /**
     * @return the absolute [[Deadline]] for a request, if present in the context
     */
    def deadlineOf(context: HttpContext): Option[Deadline] = {
        // Option covers a missing attribute. collect drops any value of another type.
        Option(context.getAttribute(Attribute))
            .collect { case d: Deadline =>
                d
            }
    }

    def millisLeft(deadline: Deadline): Long = {
        // Rounds up to whole milliseconds. 1 ns left gives 1 ms, 1.5 ms gives 2 ms, and an overdue
        // deadline gives 0.
        TimeUnit.NANOSECONDS.toMillis(max(0, deadline.timeLeft.toNanos) + 999999) // round up
    }

    object implicits {
        implicit class RequestDeadlineContextOps[C <: HttpContext](private val context: C) {
            /**
             * Attaches a deadline to this request.
             *
             * The enforcing retry strategy will not initiate new attempts past the deadline, and the timeout interceptor
             * will adjust socket timeouts to avoid exceeding it.
             *
             * @param deadline the instant after which this request should not be retried
             * @return this context, for chaining
             */
            def withDeadline(deadline: Deadline): C = {
                // This replaces any deadline already set on the context.
                context.setAttribute(Attribute, deadline)
                context
            }

            def deadline: Option[Deadline] = deadlineOf(context)
        }

        implicit class RetryStrategyOps(private val strategy: HttpRequestRetryStrategy) {
            def enforcingRequestDeadlines: HttpRequestRetryStrategy = retryStrategy.enforcingRequestDeadlines(strategy)
        }

        implicit class EnforcesRequestDeadlinesOps[A](private val a: A)(implicit ev: EnforcesRequestDeadlines[A]) {
            def enforcingRequestDeadlines: A = ev.enforcingRequestDeadlines(a)
        }

        implicit val retryStrategy: EnforcesRequestDeadlines[HttpRequestRetryStrategy] = {
            new RetryStrategyEnforcingDeadlines(_)
        }

        implicit val clientBuilder: EnforcesRequestDeadlines[HttpClientBuilder] = {
            _.addExecInterceptorAfter(ChainElement.RETRY.name, "request-deadline", TimeoutHandler)
        }
    }
}
