package io.alrelin.monitoring.db.model

import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.monitoring.domain.{AlertElements, AlertId, AlertType}

import java.time.Instant
import java.util.UUID

final private[db] case class Alert(
    id: AlertId,
    cluster_id: String,
    name: String,
    description: String,
    query: String,
    is_builtin: Boolean,
    is_active: Boolean,
    elements: AlertElements,
    updatedBy: Option[String],
    updatedAt: Option[Instant]
) {
  def toDomain: io.alrelin.monitoring.domain.Alert = {
    // A true flag maps to BuiltIn and a false flag maps to Custom.
    val alertType = is_builtin match {
      case true => AlertType.BuiltIn
      case false => AlertType.Custom
    }
    // UUID.fromString throws IllegalArgumentException when cluster_id is not a well-formed UUID
    // string.
    io.alrelin.monitoring.domain.Alert(id, name, alertType, description, ClusterId.apply(UUID.fromString(cluster_id)), query, elements, is_active, updatedBy, updatedAt)
  }
}

object Alert {
  def fromDomain(alert: io.alrelin.monitoring.domain.Alert) = {
    val isBuiltin = alert.`type` match {
      case AlertType.BuiltIn => true
      case AlertType.Custom => false
    }
    // Arguments are positional, so they must follow the row's field order; the cluster id is
    // stored through its toString.
    Alert(alert.id, alert.clusterId.toString, alert.name, alert.description, alert.query, isBuiltin, alert.active, alert.elements, alert.updatedBy, alert.updatedAt)
  }
}
