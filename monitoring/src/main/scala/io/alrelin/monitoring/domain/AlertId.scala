package io.alrelin.monitoring.domain

import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

import java.util.UUID

object AlertId extends Subtype[String] with ExtendedSub[String] {
  def unsafeMake: Type =
    AlertId(UUID.randomUUID().toString)

  // Deterministic id: the same cluster and key always give the same alert id
  def fromClusterAndKey(clusterId: ClusterId, key: String): AlertId =
    // Name-based (MD5) UUID. getBytes uses the platform default charset, so non-ASCII keys may
    // hash differently on other JVMs.
    AlertId(UUID.nameUUIDFromBytes(s"$clusterId:$key".getBytes).toString)
}
