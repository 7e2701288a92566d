package io.valrivio.connectors.spark.ops

import io.valrivio.connectors.HdxClusterConfig
import io.valrivio.connectors.api.HdxApiSession

import java.util.concurrent.ConcurrentHashMap

/** One API session per cluster config in this JVM. */
object HdxApiSessionCache {
  private val sessions = new ConcurrentHashMap[HdxClusterConfig, HdxApiSession]()

  def getSession(cluster: HdxClusterConfig): HdxApiSession = sessions.computeIfAbsent(cluster, new HdxApiSession(_))

  /** Establishes (or reuses) the session of `cluster`, so its credentials are checked now, and returns `cluster`. */
  def settledCluster(cluster: HdxClusterConfig): HdxClusterConfig = {
    getSession(cluster).accessToken
    cluster
  }
}
