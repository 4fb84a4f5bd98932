package io.alrelin.core.service.platform

import zio.{ULayer, ZLayer}

/** The platform's permission checks: the monitoring routes require the service and call none of them. */
trait PlatformPermissionService

object PlatformPermissionService {
  val live: ULayer[PlatformPermissionService] = ZLayer.succeed(new PlatformPermissionService {})
}
