/*
 * Ties one cluster to an optional notification channel with an on/off flag, and gives it circe and
 * tapir JSON support with default configuration.
 */
package io.alrelin.monitoring.domain

import io.alrelin.core.domain.clusters.values.ClusterId
import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import sttp.tapir.Schema

/** Where the alerts of one cluster are notified. */
final case class AlertReceiver(id: ReceiverId, clusterId: ClusterId, channelId: Option[ChannelId], active: Boolean)

object AlertReceiver {
  given Codec[AlertReceiver]  = ConfiguredCodec.derived(using Configuration.default)
  given Schema[AlertReceiver] = Schema.derived
}
