/*
 * Declares the request bodies of the v1 alert and receiver routes. Create forms become domain
 * values once the server supplies an id, plus the creator and time for alerts. Patch forms carry
 * only the active flag.
 */
package io.alrelin.monitoring.http.dto

import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.monitoring.domain.{Alert, AlertElements, AlertId, AlertReceiver, AlertType, ChannelId, ReceiverId}
import io.circe.Codec
import sttp.tapir.Schema

import java.time.Instant

/** A user's alert: always stored as a custom one. */
final case class CreateAlert(name: String, description: String, clusterId: ClusterId, query: String, elements: AlertElements, active: Boolean)
    derives Codec.AsObject, Schema {
  /**
   * Sets the type to Custom whatever the caller sends, so this body can never yield a built-in
   * alert.
   */
  def toAlert(id: AlertId, createdBy: Option[String], createdAt: Option[Instant]): Alert =
    Alert(id, name, AlertType.Custom, description, clusterId, query, elements, active, createdBy, createdAt)
}

final case class PatchAlert(active: Boolean) derives Codec.AsObject, Schema

final case class CreateAlertReceiver(clusterId: ClusterId, channelId: Option[ChannelId], active: Boolean) derives Codec.AsObject, Schema {
  /**
   * The id is supplied by the server, not read from the body.
   */
  def toReceiver(id: ReceiverId): AlertReceiver = AlertReceiver(id, clusterId, channelId, active)
}

final case class PatchReceiver(active: Boolean) derives Codec.AsObject, Schema
