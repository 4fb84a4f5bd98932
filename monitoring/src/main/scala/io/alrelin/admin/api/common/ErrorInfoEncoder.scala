/*
 * Converts service errors into ErrorInfo through a type class with given instances for ErrorInfo,
 * AlertService.Error and ConsoleError. The `.errorInfo` extension maps an effect's error channel
 * with whichever instance is in scope. Because the type class is contravariant, an encoder for a
 * supertype also serves its subtypes.
 */
package io.alrelin.admin.api.common

import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import io.alrelin.monitoring.AlertService
import zio.ZIO

/** Turns a service's error into the ErrorInfo the API answers. */
trait ErrorInfoEncoder[-E] {
  def errorInfo(error: E): ErrorInfo
}

object ErrorInfoEncoder {
  /**
   * Errors that are already ErrorInfo pass through unchanged.
   */
  given ErrorInfoEncoder[ErrorInfo] = identity(_)

  given ErrorInfoEncoder[AlertService.Error] = {
    case AlertService.Error.ClusterNotFound(name)         => ErrorInfo.NotFound(s"Cluster $name not found")
    case AlertService.Error.KafkaConnectNotFound(name)    => ErrorInfo.NotFound(s"Kafka Connect $name not found")
    case AlertService.Error.AlertNotFound(alertName)      => ErrorInfo.NotFound(s"Alert $alertName not found")
    // A name clash is answered as 400 Bad Request.
    case AlertService.Error.AlertAlreadyExists(alertName) => ErrorInfo.BadRequest(s"Alert $alertName already exists")
  }

  /**
   * Lets a route write `effect.errorInfo` to turn its service error into an answerable ErrorInfo.
   */
  implicit class ZIOErrInfoOps[R, E, A](zio: ZIO[R, E, A]) {
    def errorInfo(using encoder: ErrorInfoEncoder[E]): ZIO[R, ErrorInfo, A] = zio.mapError(encoder.errorInfo)
  }
}

/**
 * Kept outside the companion, so this encoder is used only where it is imported.
 */
object ConsoleErrorInfoEncoder {
  given consoleErrorInfoEncoder: ErrorInfoEncoder[ConsoleError] = error => {
    // A title "Cluster" and message "c1 is missing" give "Cluster: c1 is missing".
    val message = s"${error.title}: ${error.getMessage}"
    error.kind match {
      case ConsoleErrorKind.NotFound      => ErrorInfo.NotFound(message)
      case ConsoleErrorKind.BadRequest    => ErrorInfo.BadRequest(message)
      case ConsoleErrorKind.Forbidden     => ErrorInfo.NotAllowed(message)
      case ConsoleErrorKind.ExternalError => ErrorInfo.InternalServerError(message)
    }
  }
}
