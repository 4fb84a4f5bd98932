/*
 * The outcome of a PUT. In both JSON and the schema it is the plain case name, such as "Created".
 */
package io.alrelin.admin.domain.models

import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredEnumCodec}
import sttp.tapir.Schema

enum UpsertResult:
  case Created, Updated, NotChanged

object UpsertResult:
  given Configuration         = Configuration.default
  /**
   * Documents the three cases as string values, not as objects.
   */
  given Schema[UpsertResult] = Schema.derivedEnumeration[UpsertResult].defaultStringBased
  given Codec[UpsertResult]  = ConfiguredEnumCodec.derived
