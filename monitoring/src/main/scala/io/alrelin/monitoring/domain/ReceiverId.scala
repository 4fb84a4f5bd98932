/*
 * Defines receiver identifiers as a zio-prelude subtype of UUID, usable wherever a UUID is.
 */
package io.alrelin.monitoring.domain

import zio.prelude.Subtype
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub

import java.util.UUID

object ReceiverId extends Subtype[UUID] with ExtendedSub[UUID]
