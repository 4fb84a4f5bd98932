package io.alrelin.monitoring

import io.alrelin.monitoring.domain.{Alert, AlertId}
import zio.UIO

/**
 * Fetching, storing, and modifying Alerts sent by alerting cluster
 */
trait AlertRepository:
  /**
   * Returns all the alerts that were sent via upsertAlerts, with optional filters described in [[AlertFilter]]
   */
  def selectAllAlerts(filter: AlertFilter): UIO[List[Alert]]

  /**
   * Insert or update a List of Alerts
   * If an alert from the same cluster with the same name already exist:
   *  -  if overwriteOnConflict is true, the alert will be replaced with the new value and all fields are updated
   *  -  if overwriteOnConflict is false, the alert will not be replaced and the isActive is updated and nothing else is changed.
   */
  def upsertAlerts(alerts: List[Alert], overwriteOnConflict: Boolean = false): UIO[Unit]

  /**
   * Set alert to active or inactive, returns true if successful or false if id not found
   */
  def setAlertActive(id: AlertId, isActive: Boolean): UIO[Boolean]

  /**
   * Delete alert from the datastore
   */
  def deleteAlert(id: AlertId): UIO[Boolean]
