/*
 * Stand-in for the console's notification delivery (chat and mail), which can't be had here: it renders the
 * template it is asked for with the substitutions (a missing one renders empty), and delivering is one log line naming the channel and the
 * rendered text. An unknown template fails.
 */
package io.alrelin.alerting.service

import io.alrelin.admin.domain.dtos.SendAlertRequest
import zio.{Task, ULayer, ZIO, ZLayer}

trait AlertingService {
  def sendAlert(request: SendAlertRequest): Task[Unit]
}

object AlertingService {
  private val templates = Map(
    "monitoring-alert-up"       -> "[{{CLUSTER}}] Alert {{ALERT}} is firing: {{DESCRIPTION}} - {{URL}}",
    "monitoring-alert-resolved" -> "[{{CLUSTER}}] Alert {{ALERT}} is resolved: {{DESCRIPTION}} - {{URL}}"
  )

  val live: ULayer[AlertingService] = ZLayer.succeed(new AlertingService {
    override def sendAlert(request: SendAlertRequest): Task[Unit] =
      ZIO
        .fromOption(templates.get(request.templateName))
        .orElseFail(new IllegalArgumentException(s"Unknown notification template ${request.templateName}"))
        .flatMap { template =>
          val text = request.substitutions.values
            .foldLeft(template) { case (text, (key, value)) => text.replace(s"{{$key}}", value) }
            .replaceAll("\\{\\{[A-Z]+}}", "") // a placeholder without a substitution renders empty
          ZIO.logInfo(s"Notification ${request.templateName} to channel ${request.channelName.getOrElse("(none)")}: $text")
        }
  })
}
