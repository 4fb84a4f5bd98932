/*
 * Defines KafkaConnectSlug as an alias of refined's NonEmptyString, with JSON, schema and text
 * codecs that keep the non-empty rule.
 */
package io.alrelin.core.domain.cluster

import eu.timepit.refined.refineV
import eu.timepit.refined.collection.NonEmpty
import eu.timepit.refined.types.string.NonEmptyString
import io.circe.refined.{refinedDecoder, refinedEncoder}
import io.circe.{Decoder, Encoder}
import sttp.tapir.{Codec, CodecFormat, DecodeResult, Schema}

object KafkaConnectValues {

  /** The technical id of a cluster's Kafka Connect. */
  type KafkaConnectSlug = NonEmptyString

  object KafkaConnectSlug {
    /**
     * Returns the value as it is, because the alias needs no wrapping.
     */
    def apply(slug: NonEmptyString): KafkaConnectSlug = slug
  }

  implicit val kafkaConnectSlugEncoder: Encoder[KafkaConnectSlug] = refinedEncoder
  implicit val kafkaConnectSlugDecoder: Decoder[KafkaConnectSlug] = refinedDecoder
  implicit val kafkaConnectSlugSchema: Schema[KafkaConnectSlug]   = Schema.string
  implicit val kafkaConnectSlugCodec: Codec[String, KafkaConnectSlug, CodecFormat.TextPlain] =
    // An empty path value decodes to a Mismatch instead of a slug, and encoding writes the
    // underlying string.
    Codec.string.mapDecode(slug => refineV[NonEmpty](slug).fold(_ => DecodeResult.Mismatch("a non-empty string", slug), DecodeResult.Value(_)))(_.value)
}
