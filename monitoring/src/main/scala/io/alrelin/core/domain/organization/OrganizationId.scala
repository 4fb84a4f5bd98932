/*
 * OrganizationId is a newtype over Long with the ExtendedSub instances, and defaultOrg is id 1.
 */
package io.alrelin.core.domain.organization

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

object OrganizationId extends Subtype[Long] with ExtendedSub[Long] {
  val defaultOrg: OrganizationId = OrganizationId(1L)
}
type OrganizationId = OrganizationId.Type
