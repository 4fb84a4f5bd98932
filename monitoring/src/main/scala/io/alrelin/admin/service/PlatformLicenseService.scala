/*
 * Stand-in for the platform's licence service, which can't be had here: no licence is installed, so the limits
 * allow no custom alert. Nothing (no key, setting or variable) raises them.
 */
package io.alrelin.admin.service

import zio.{UIO, ULayer, ZIO, ZLayer}

final case class LicenseLimits(monitoringAlertsCustomLimit: Option[Int])
final case class License(limits: LicenseLimits)

trait PlatformLicenseService {
  def getLicense: UIO[License]
}

object PlatformLicenseService {
  val live: ULayer[PlatformLicenseService] = ZLayer.succeed(new PlatformLicenseService {
    override def getLicense: UIO[License] = ZIO.succeed(License(LicenseLimits(monitoringAlertsCustomLimit = Some(0))))
  })
}
