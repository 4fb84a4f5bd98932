/*
 * ConnectorName is a newtype over String with the ExtendedSub instances.
 */
package io.alrelin.devtools.api.common.types.kafkaconnect

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

object ConnectorName extends Subtype[String] with ExtendedSub[String]
type ConnectorName = ConnectorName.Type
