/*
 * Defines the comparison operators, renders each as its Prometheus comparison symbol, and gives
 * the enum a JSON codec and tapir schema that both treat it as a plain string.
 */
package io.alrelin.monitoring.domain.v2

import io.circe.Codec
import sttp.tapir.Schema
import io.circe.derivation.Configuration
import io.circe.derivation.ConfiguredEnumCodec

enum Operator:
  case GreaterThan          /* > */
  case GreaterThanOrEqual   /* >= */
  case LessThan             /* < */
  case LessThanOrEqual      /* <=*/
  case NotEqual             /* != */

  /**
   * The match has no default case, so any new case needs its symbol added here.
   */
  def toProm: String = this match {
    case GreaterThan => ">"
    case GreaterThanOrEqual => ">="
    case LessThan => "<"
    case LessThanOrEqual => "<="
    case NotEqual => "!="
  }

object Operator:
  given Configuration = Configuration.default.withDiscriminator("type")
  /**
   * The string-based schema lists the case names, such as GreaterThan, which the enum codec below
   * also reads and writes.
   */
  given Schema[Operator] = Schema.derivedEnumeration[Operator].defaultStringBased
  given Codec[Operator] = ConfiguredEnumCodec.derived[Operator]
