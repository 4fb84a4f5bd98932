/*
 * Enumerates the two alert kinds, with Circe JSON and Tapir codecs derived from the enumeratum
 * integrations mixed into the companion.
 */
package io.alrelin.monitoring.domain

import enumeratum._
import enumeratum.EnumEntry._
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

sealed trait AlertType extends EnumEntry

case object AlertType extends Enum[AlertType] with CirceEnum[AlertType] with TapirCodecEnumeratum {
  /**
   * Lowercase makes the wire name "builtin", so JSON bodies and API parameters must use that
   * spelling.
   */
  case object BuiltIn extends AlertType with Lowercase
  case object Custom  extends AlertType with Lowercase

  val values: IndexedSeq[AlertType] = findValues
}
