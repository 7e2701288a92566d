package io.valrivio.connectors

object BuildInfo {
  /** The engine this build bundles: today the turbine_server stand-in of the stubs module. */
  val turbineVersion: String = "turbine_server stand-in (stubs)"
}
