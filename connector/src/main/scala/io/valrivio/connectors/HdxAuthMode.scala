package io.valrivio.connectors

/**
 * How the connector authenticates to the Valrivio cluster. Secrets are masked in toString, since
 * cluster configs are logged.
 */
sealed trait HdxAuthMode extends Serializable

object HdxAuthMode {
  final case class UsernamePassword(username: String, password: String) extends HdxAuthMode {
    override def toString: String = s"UsernamePassword($username, ***)"
  }

  final case class ServiceAccountToken(token: String) extends HdxAuthMode {
    override def toString: String = "ServiceAccountToken(***)"
  }
}
