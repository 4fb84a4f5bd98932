/*
 * Stand-in for tapir-enumeratum (sttp.tapir.codec.enumeratum), which no registry serves: tapir schemas and
 * plain-text codecs for enumeratum entries, by their entry names.
 */
package sttp.tapir.codec.enumeratum

import enumeratum.{Enum, EnumEntry}
import sttp.tapir.{Codec, CodecFormat, DecodeResult, Schema, Validator}

trait TapirCodecEnumeratum:
  given schemaForEnumEntry[E <: EnumEntry](using entries: Enum[E]): Schema[E] =
    Schema.string[E].validate(Validator.enumeration(entries.values.toList, entry => Some(entry.entryName)))

  given plainCodecEnumEntry[E <: EnumEntry](using entries: Enum[E]): Codec[String, E, CodecFormat.TextPlain] =
    Codec.string
      .mapDecode(name => entries.withNameOption(name).fold(DecodeResult.Mismatch(entries.values.map(_.entryName).mkString(", "), name))(DecodeResult.Value(_)))(_.entryName)
      .schema(schemaForEnumEntry)
