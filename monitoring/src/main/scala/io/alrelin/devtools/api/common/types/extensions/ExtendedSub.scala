package io.alrelin.devtools.api.common.types.extensions

import doobie.util.meta.Meta
import io.circe.{Decoder, Encoder}
import sttp.tapir.{Codec, CodecFormat, Schema}
import zio.prelude.Subtype

/**
 * Mixed into a zio-prelude Subtype: the newtype gets the JSON, tapir and doobie instances of its base type.
 * JSON and path values are decoded through `make`, so a newtype's assertion refuses what it does not hold.
 */
trait ExtendedSub[A] { self: Subtype[A] =>
  private def checked(value: A): Either[String, self.Type] = make(value).toEitherWith(_.mkString(", "))

  given encoder(using base: Encoder[A]): Encoder[self.Type] = base.contramap(unwrap)
  given decoder(using base: Decoder[A]): Decoder[self.Type] = base.emap(checked)
  given schema(using base: Schema[A]): Schema[self.Type] = base.as[self.Type]
  given plainCodec(using base: Codec[String, A, CodecFormat.TextPlain]): Codec[String, self.Type, CodecFormat.TextPlain] =
    base.mapEither(checked)(unwrap)
  given meta(using base: Meta[A]): Meta[self.Type] = base.timap(wrap)(unwrap)
}
