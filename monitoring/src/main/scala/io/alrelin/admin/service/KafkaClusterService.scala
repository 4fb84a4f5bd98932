/*
 * Reads registered Kafka clusters from cdk_admin.shared_clusters through a tranzactio Database,
 * using DoobieUtils to run each query in a transaction. Each row becomes a KafkaCluster, and an
 * empty monitoring column becomes a Left that gives the reason.
 */
package io.alrelin.admin.service

import doobie.implicits.*
import doobie.postgres.implicits.*
import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.{Task, URLayer, ZIO}

/** Reads the clusters that cluster management registers in cdk_admin.shared_clusters. */
trait KafkaClusterService {
  def listOrganizationClusters(organizationId: OrganizationId): Task[List[KafkaCluster]]
  def getById(id: ClusterId): Task[KafkaCluster]
}

object KafkaClusterService {
  /**
   * Takes the DataSource out of AdminDataSource and wraps it in a Database for the live service.
   */
  val live: URLayer[AdminDataSource, KafkaClusterService] = DoobieUtils.buildLayer(_.datasource, KafkaClusterServiceLive(_))
}

class KafkaClusterServiceLive(override val database: Database) extends KafkaClusterService with DoobieUtils {
  /**
   * Columns id, technical_id and monitoring, in query order.
   */
  private type Row = (ClusterId, ClusterSlug, Option[String])

  /**
   * A row (id, "prod", None) gives monitoring = Left("Monitoring is not configured for cluster
   * prod").
   */
  private def toCluster(row: Row) = KafkaCluster(row._1, row._2, row._3.toRight(s"Monitoring is not configured for cluster ${row._2}"))

  /**
   * Ordered by technical id; an organization with no clusters gives an empty list.
   */
  override def listOrganizationClusters(organizationId: OrganizationId): Task[List[KafkaCluster]] =
    run(sql"select id, technical_id, monitoring from cdk_admin.shared_clusters where organization_id = $organizationId order by technical_id"
      .query[Row].to[List]).map(_.map(toCluster))

  override def getById(id: ClusterId): Task[KafkaCluster] =
    // A missing row fails with NoSuchElementException, while SQL errors die through `run`.
    run(sql"select id, technical_id, monitoring from cdk_admin.shared_clusters where id = $id".query[Row].option)
      .someOrFail(new NoSuchElementException(s"Cluster $id not found"))
      .map(toCluster)
}
