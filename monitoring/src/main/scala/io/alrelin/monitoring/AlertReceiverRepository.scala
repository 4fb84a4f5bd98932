package io.alrelin.monitoring

import AlertReceiverRepository.*
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.monitoring.domain.{AlertReceiver, ReceiverId}
import zio.{IO, UIO}
/** Fetching, storing, and modifying receivers of alerts
 */
trait AlertReceiverRepository:
  def selectAllReceivers(filter: AlertReceiverFilter): UIO[List[AlertReceiver]]

  /**
   * Return the receivers for the given cluster id
   */
  def selectReceiverForCluster(cluster: ClusterId): UIO[List[AlertReceiver]]

  /**
   * Insert a receiver in the receiver list
   * Fails with ReceiverAlreadyExistForClusterId if a receiver already exists for the same cluster
   */
  def insertReceiver(receiver: AlertReceiver): IO[ReceiverAlreadyExistForClusterId, Unit]

  /**
   * UIO has no error channel, so the Boolean is the only outcome signal.
   */
  def deleteReceiver(id: ReceiverId): UIO[Boolean]

  def setReceiverActive(id: ReceiverId, active: Boolean): UIO[Boolean]

object AlertReceiverRepository:
  /**
   * Failure value of insertReceiver, holding the cluster that already has a receiver.
   */
  final case class ReceiverAlreadyExistForClusterId(clusterId: ClusterId)
