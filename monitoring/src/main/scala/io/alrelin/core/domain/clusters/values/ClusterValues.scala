package io.alrelin.core.domain.clusters.values

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

import java.util.UUID

object ClusterId extends Subtype[UUID] with ExtendedSub[UUID]
type ClusterId = ClusterId.Type

/** The cluster's technical id, as it appears in paths and in the metrics' cluster_id label. */
object ClusterSlug extends Subtype[String] with ExtendedSub[String]
type ClusterSlug = ClusterSlug.Type
