/*
 * Defines AlertElements as a zio-prelude subtype of circe Json, so it can be used wherever Json is
 * expected.
 */
package io.alrelin.monitoring.domain

import io.circe.Json
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import sttp.tapir.json.circe.*
import sttp.tapir.Schema
import zio.prelude.Subtype

object AlertElements extends Subtype[Json] with ExtendedSub[Json] {
  /**
   * Reuses Json's tapir schema, retyped with as, so the API schema for AlertElements is plain
   * JSON.
   */
  given Schema[AlertElements] = summon[Schema[Json]].as
}
