/*
 * Lets a class mix in access to the local engine by passing the cluster config straight to
 * TurbineServerSingleton.getOrCreateInstance.
 */
package io.valrivio.connectors.spark.ops

import io.valrivio.connectors.HdxClusterConfig
import io.valrivio.connectors.partitionreader.{TurbineServer, TurbineServerSingleton}

/** Access to this JVM's local engine. */
trait TurbineConnectionOps {
  def getOrCreateInstance(cluster: HdxClusterConfig): TurbineServer = TurbineServerSingleton.getOrCreateInstance(cluster)
}
