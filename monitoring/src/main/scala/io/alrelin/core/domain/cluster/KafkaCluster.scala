package io.alrelin.core.domain.cluster

import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}

/** A Kafka cluster as cluster management registers it: `monitoring` holds its metrics endpoint, or why it has none. */
final case class KafkaCluster(id: ClusterId, clusterSlug: ClusterSlug, monitoring: Either[String, String])
