/*
 * Aliases each companion's Type so domain code can write ChannelId rather than ChannelId.Type.
 */
package io.alrelin.monitoring

package object domain {
  type AlertId       = AlertId.Type
  type AlertElements = AlertElements.Type
  type ReceiverId    = ReceiverId.Type
  type ChannelId     = ChannelId.Type
}
