/*
 * Holds the identity of a v2 alert, its name and cluster slug, and an output form that adds the
 * last update's time and author, the last firing time and a status. Both forms get circe codecs
 * and tapir schemas with default configuration.
 */
package io.alrelin.monitoring.domain.v2

import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.values.{AlertName, Email}
import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import sttp.tapir.Schema

import java.time.Instant

final case class AlertMetadata(name: AlertName, cluster: ClusterSlug)

object AlertMetadata {
  given Codec[AlertMetadata]  = ConfiguredCodec.derived(using Configuration.default)
  given Schema[AlertMetadata] = Schema.derived
}

/**
 * lastTriggeredAt stays None until a webhook event has touched the alert; updatedAt changes only
 * when an upsert really alters the alert.
 */
final case class AlertMetadataOutput(
    name: AlertName,
    cluster: ClusterSlug,
    updatedAt: Instant,
    updatedBy: Email,
    lastTriggeredAt: Option[Instant],
    status: AlertStatus
)

object AlertMetadataOutput {
  given Codec[AlertMetadataOutput]  = ConfiguredCodec.derived(using Configuration.default)
  given Schema[AlertMetadataOutput] = Schema.derived
}
