/*
 * Converts alert receivers between the domain model and a database row with snake_case fields,
 * copying the same four values in each direction.
 */
package io.alrelin.monitoring.db.model

import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.monitoring.domain.{ChannelId, ReceiverId}

final private[db] case class AlertReceiver(
    id: ReceiverId,
    cluster_id: ClusterId,
    channel_id: Option[ChannelId],
    is_active: Boolean
) {
  def toDomain: io.alrelin.monitoring.domain.AlertReceiver =
    io.alrelin.monitoring.domain.AlertReceiver(id, cluster_id, channel_id, is_active)
}

object AlertReceiver {
  def fromDomain(alert: io.alrelin.monitoring.domain.AlertReceiver) =
    // The domain field active fills is_active, and clusterId fills cluster_id.
    AlertReceiver(alert.id, alert.clusterId, alert.channelId, alert.active)
}
