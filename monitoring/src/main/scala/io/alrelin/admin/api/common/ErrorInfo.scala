package io.alrelin.admin.api.common

import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import sttp.tapir.Schema

/** An error answered by the API; EndPoint's variants give each case its HTTP status. */
enum ErrorInfo:
  case BadRequest(message: String)
  case NotAuthenticated(message: String)
  case NotAllowed(message: String)
  case NotFound(message: String)
  case InternalServerError(message: String)

object ErrorInfo:
  given Configuration     = Configuration.default.withDiscriminator("error")
  given Codec[ErrorInfo]  = ConfiguredCodec.derived
  given Schema[ErrorInfo] = Schema.derived
