/*
 * Checks that JolokiaProtocol.fromUnsafe reads "https" in any letter case as HTTPS and any other
 * string, the empty one included, as HTTP, and that every protocol's getName parses back to that
 * protocol.
 */
package io.alrelin.monitoring.service.instant.jolokia

import zio.test.*

class JolokiaProtocolTest extends zio.test.junit.JUnitRunnableSpec {
  def spec = suite("JolokiaProtocol")(
    test("https in any case is HTTPS, anything else falls back to HTTP") {
      assertTrue(
        List("https", "HTTPS", "HttpS").map(JolokiaProtocol.fromUnsafe).forall(_ == JolokiaProtocol.HTTPS),
        List("http", "ftp", "").map(JolokiaProtocol.fromUnsafe).forall(_ == JolokiaProtocol.HTTP)
      )
    },
    test("a protocol's name parses back to it") {
      assertTrue(JolokiaProtocol.values.forall(p => JolokiaProtocol.fromUnsafe(JolokiaProtocol.getName(p)) == p))
    }
  )
}
