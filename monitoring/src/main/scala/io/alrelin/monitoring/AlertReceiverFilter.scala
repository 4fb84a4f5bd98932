/*
 * Criteria that selectAllReceivers takes; onlyActive is its only field.
 */
package io.alrelin.monitoring

final case class AlertReceiverFilter(
    onlyActive: Boolean
)
