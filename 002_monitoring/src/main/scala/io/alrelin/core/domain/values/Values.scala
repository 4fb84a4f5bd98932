package io.alrelin.core.domain.values

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

object ResourceName extends Subtype[String] with ExtendedSub[String] {
  def unsafe(name: String): ResourceName = wrap(name)
}
type ResourceName = ResourceName.Type

object AlertName extends Subtype[ResourceName] with ExtendedSub[ResourceName] {
  extension (name: AlertName) def asString: String = name
}
type AlertName = AlertName.Type

object Email extends Subtype[String] with ExtendedSub[String]
type Email = Email.Type
