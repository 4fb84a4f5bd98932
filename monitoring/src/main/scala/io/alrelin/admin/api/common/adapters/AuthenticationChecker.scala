/*
 * Stand-in for the console's sign-in service, which can't be had here: the bearer token is taken as the
 * caller's email. A missing or blank token is refused.
 */
package io.alrelin.admin.api.common.adapters

import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.values.Email
import zio.{IO, ULayer, ZIO, ZLayer}

trait AuthenticationChecker {
  def authenticate(bearerToken: Option[String]): IO[ErrorInfo, ApiCaller]
}

object AuthenticationChecker {
  val live: ULayer[AuthenticationChecker] = ZLayer.succeed(new AuthenticationChecker {
    override def authenticate(bearerToken: Option[String]): IO[ErrorInfo, ApiCaller] =
      ZIO
        .fromOption(bearerToken.map(_.trim).filter(_.nonEmpty))
        .mapBoth(_ => ErrorInfo.NotAuthenticated("Missing or blank bearer token"), email => ApiCaller(Email(email)))
  })
}
