package io.alrelin.core.domain.values

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Assertion.isEmptyString
import zio.prelude.Subtype

/** A resource's name: never empty (`make`, and so its decoders, check it); `unsafe` takes any string. */
object ResourceName extends Subtype[String] with ExtendedSub[String] {
  override inline def assertion = !isEmptyString
  def unsafe(name: String): ResourceName = wrap(name)
}
type ResourceName = ResourceName.Type

object AlertName extends Subtype[ResourceName] with ExtendedSub[ResourceName] {
  extension (name: AlertName) def asString: String = name
}
type AlertName = AlertName.Type

object Email extends Subtype[String] with ExtendedSub[String]
type Email = Email.Type
