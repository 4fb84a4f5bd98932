/*
 * TopicName is a newtype over String with the ExtendedSub instances.
 */
package io.alrelin.devtools.api.common.types.cluster

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

object TopicName extends Subtype[String] with ExtendedSub[String]
type TopicName = TopicName.Type
