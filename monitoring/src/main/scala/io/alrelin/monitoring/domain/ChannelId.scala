/*
 * Defines channel identifiers as a zio-prelude subtype of String, usable wherever a String is.
 */
package io.alrelin.monitoring.domain

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

object ChannelId extends Subtype[String] with ExtendedSub[String]
