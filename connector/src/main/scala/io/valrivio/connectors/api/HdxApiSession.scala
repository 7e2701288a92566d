/*
 * Supplies the token for cluster API calls. A service account token comes straight from the
 * config. For a username and password, accessToken reuses a cached session token until its
 * Deadline passes. After that it posts the credentials as JSON to the login endpoint and caches
 * the new token with the expiry the response gives. The cache is one mutable field guarded by the
 * instance lock, so concurrent callers share a single login.
 */
package io.valrivio.connectors.api

import io.valrivio.connectors.{HdxAuthMode, HdxClusterConfig}
import org.apache.hc.client5.http.classic.methods.HttpPost
import org.apache.hc.client5.http.impl.classic.HttpClients
import org.apache.hc.core5.http.ClassicHttpResponse
import org.apache.hc.core5.http.io.entity.{EntityUtils, StringEntity}
import org.apache.hc.core5.http.ContentType
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule

import java.io.IOException
import java.nio.charset.StandardCharsets.UTF_8
import scala.concurrent.duration._
import scala.util.Using

/**
 * A session with the cluster API. A service account token is used as it is; a username and password log in at
 * `<apiUrl>/login` for a session token, kept until it expires and then fetched again.
 */
class HdxApiSession(cluster: HdxClusterConfig) {
  /**
   * Holds the cached access token and its expiry, and is None until the first username/password
   * call. It is read and written only inside the synchronized block of accessToken.
   */
  private var session: Option[(String, Deadline)] = None

  def accessToken: String = cluster.authMode match {
    case HdxAuthMode.ServiceAccountToken(token) => token
    case HdxAuthMode.UsernamePassword(username, password) =>
      // The lock is held across login, so a thread waiting here then finds the fresh session
      // rather than logging in again. A session whose deadline has passed counts as absent: for
      // example, expires_in 3600 keeps a token for an hour after the response.
      synchronized {
        session.filter(_._2.hasTimeLeft()).getOrElse {
          val fresh = login(username, password)
          session = Some(fresh)
          fresh
        }._1
      }
  }

  private def login(username: String, password: String): (String, Deadline) = {
    val uri = s"${cluster.apiUrl.stripSuffix("/")}/login"
    val post = new HttpPost(uri)
    post.setEntity(new StringEntity(
      HdxApiSession.Mapper.writeValueAsString(Map("username" -> username, "password" -> password)),
      ContentType.APPLICATION_JSON))

    // Each login builds a new default client, which Using closes after the handler has read the
    // response.
    Using.resource(HttpClients.createDefault()) { client =>
      client.execute(post, (response: ClassicHttpResponse) => {
        val body = Option(response.getEntity).map(EntityUtils.toString(_, UTF_8)).getOrElse("")
        // Any status other than 200 throws, with the body in the message. A response with no
        // entity counts as an empty body.
        if (response.getCode != 200) {
          throw new IOException(s"Login to Valrivio at $uri failed: HTTP ${response.getCode} $body")
        }
        // If access_token or expires_in is missing, json.get returns null and the next line throws
        // NullPointerException.
        val json = HdxApiSession.Mapper.readTree(body)
        (json.get("access_token").asText(), json.get("expires_in").asLong().seconds.fromNow)
      })
    }
  }
}

object HdxApiSession {
  private val Mapper = new ObjectMapper().registerModule(DefaultScalaModule)
}
