/*
 * Models the two Jolokia connection schemes as a closed set of singletons, with lenient parsing
 * from text, an upper-case display name for each, and an ordered list of both.
 */
package io.alrelin.monitoring.service.instant.jolokia

object JolokiaProtocol {
  case object HTTP extends JolokiaProtocol
  case object HTTPS extends JolokiaProtocol

  // Anything other than "https" (case-insensitive) falls back to HTTP
  def fromUnsafe(s: String): JolokiaProtocol =
    if (s.toLowerCase == "https") HTTPS else HTTP

  val values: List[JolokiaProtocol] = List(HTTP, HTTPS)

  /**
   * The match covers both cases of the sealed trait, so fromUnsafe("Https") gives HTTPS and then
   * yields "HTTPS".
   */
  def getName(a: JolokiaProtocol): String =
    a match {
      case HTTP  => "HTTP"
      case HTTPS => "HTTPS"
    }

  def http(): JolokiaProtocol = HTTP

  def https(): JolokiaProtocol = HTTPS
}

sealed trait JolokiaProtocol
