/*
 * Criteria that selectAllAlerts takes to narrow which alerts it returns.
 */
package io.alrelin.monitoring

import cats.data.NonEmptyList
import io.alrelin.core.domain.clusters.values.ClusterId

final case class AlertFilter(
    clustersId: Option[NonEmptyList[ClusterId]],
    onlyActive: Boolean
)

object AlertFilter:
  /**
   * Sets no cluster list and onlyActive to false.
   */
  def empty: AlertFilter = AlertFilter(None, false)
