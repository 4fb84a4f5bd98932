/*
 * Stores v2 alerts in the cdk_admin.alert_v2 table, one row per alert name and internal cluster
 * id. Public methods take a cluster slug, turn it into the id found in shared_clusters through
 * withClusterId, and fail with ClusterNotFound when no row matches. Writes store the spec in its
 * AlertSpecDb form, with the disable flag in its own column. Reads rebuild an AlertSpecOutput
 * through the given Read at the end of the class, which also recomputes the promQl from the
 * cluster slug. Two Postgres errors become typed failures: a duplicate primary key and a Kafka
 * Connect foreign key violation; the other database errors become defects.
 */
package io.alrelin.monitoring.db

import cats.data.NonEmptyList
import doobie.{Fragments, Read}
import doobie.implicits.*
import doobie.postgres.implicits.*
import doobie.refined.implicits.*
import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectSlug
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.values.{AlertName, Email}
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.monitoring.db.model.AlertSpecDb
import io.alrelin.monitoring.domain.v2.*
import io.alrelin.monitoring.db.AlertV2Repository.Error
import io.github.gaelrenoux.tranzactio.DbException
import io.github.gaelrenoux.tranzactio.doobie.*
import org.postgresql.util.PSQLState
import zio.{stream as _, *}

import java.time.Instant

/** This repository should be able to receive/store/delete KafkaConnectorAlert. TopicAlert, and BrokerAlert
  */
class PostgresAlertV2Repository(override val database: Database) extends AlertV2Repository with DoobieUtils {

  /**
   * The first wildcard is the promQl and the last is the disable flag; neither is stored in the
   * spec, since disable has its own column and promQl is rebuilt on every read.
   */
  private def specToDb(alertSpec: AlertSpecOutput): AlertSpecDb = alertSpec match {
    case AlertSpecOutput.KafkaConnectAlert(
          connectName,
          connectorName,
          metric,
          threshold,
          operator,
          _,
          description,
          displayName,
          _
        ) =>
      AlertSpecDb
        .KafkaConnectAlert(connectName, connectorName, threshold, operator, metric, description, displayName)
    case AlertSpecOutput.TopicAlert(topicName, partition, threshold, operator, metric, _, description, displayName, _) =>
      AlertSpecDb.TopicAlert(topicName, partition, threshold, operator, metric, description, displayName)
    case AlertSpecOutput.BrokerAlert(threshold, operator, metric, _, description, displayName, _) =>
      AlertSpecDb.BrokerAlert(threshold, operator, metric, description, displayName)
  }

  /**
   * Only rows with organization_id = 1 are searched; a missing row gives None, and a query error
   * becomes a defect through orDie.
   */
  private def getClusterId(cluster: ClusterSlug): URIO[Connection, Option[ClusterId]] =
    tzio(sql"select id from cdk_admin.shared_clusters where technical_id = ${cluster} and organization_id = 1"
      .query[ClusterId]
      .option).orDie

  /**
   * f runs only when the slug resolves, and it shares the lookup's Connection; the result's error
   * type is widened with ClusterNotFound.
   */
  private def withClusterId[E, T](cluster: ClusterSlug)(
      f: ClusterId => ZIO[Connection, E, T]
  ): ZIO[Connection, E | AlertV2Repository.Error.ClusterNotFound, T] =
    getClusterId(cluster).flatMap {
      case Some(id) => f(id)
      case None     => ZIO.fail(AlertV2Repository.Error.ClusterNotFound(cluster))
    }

  /**
   * Matches SQLState 23503 (foreign key violation) and relies on the constraint name appearing in
   * the driver's message text.
   */
  private def isKafkaConnectNotFound(e: org.postgresql.util.PSQLException): Boolean =
    e.getSQLState == PSQLState.FOREIGN_KEY_VIOLATION.getState && e.getMessage
      .contains("alert_v2_cluster___connect_name_fkey")

  /**
   * Uses the connect name, the third field, of a KafkaConnectAlert; for any other alert kind the
   * error reports the literal name "unknown".
   */
  private def buildKafkaConnectNotFoundError(alert: io.alrelin.monitoring.domain.v2.AlertV2Output) = {
    val kafkaConnectName = alert match
      case AlertV2Output.KafkaConnectAlert(_, _, name, _, _, _, _, _, _, _, _, _, _, _, _) => name
      case _ => NonEmptyString.unsafeFrom("unknown")
    AlertV2Repository.Error.KafkaConnectNotFound(kafkaConnectName)
  }

  /**
   * Plain insert: a second create for the same name and cluster hits alert_v2_pkey and becomes
   * AlertAlreadyExists rather than overwriting the row.
   */
  override def create(alert: AlertV2Output): IO[Error, Unit] =
    runError(withClusterId(alert.cluster) { clusterId =>
      tzio(
        sql"""insert into cdk_admin.alert_v2(alert_name, updated_at, updated_by, cluster, alert_spec, disable) values (${alert.name}, ${alert.updatedAt}, ${alert.updatedBy}, $clusterId, ${specToDb(
            alert.toSpec
          )}, ${alert.disable})""".update.run
      ).foldZIO(
        {
          case DbException.Wrapped(e: org.postgresql.util.PSQLException)
              if e.getSQLState == PSQLState.UNIQUE_VIOLATION.getState && e.getMessage.contains("alert_v2_pkey") =>
            ZIO.fail(AlertV2Repository.Error.AlertAlreadyExists(alert.name))
          case DbException.Wrapped(e: org.postgresql.util.PSQLException) if isKafkaConnectNotFound(e) =>
            ZIO.fail(buildKafkaConnectNotFoundError(alert))
          // Any other failure, including a foreign key violation on another constraint, ends as a
          // defect rather than a typed error.
          case e => ZIO.die(e)
        },
        _ => ZIO.unit
      )
    })

  /**
   * The stored spec is compared with the new one before writing. For example, if the stored
   * threshold is 10 and the new one is 20, the row is written and Updated is returned. If they are
   * equal, the insert is skipped, so updated_at and updated_by keep their old values.
   */
  override def upsert(alert: AlertV2Output): IO[AlertV2Repository.Error, UpsertResult] =
    runError(withClusterId(alert.cluster) { clusterId =>
      (for {
        // read the existing row first to tell a create from an update
        beforeSpecAndModifiedByWhen <- tzio(getSpecAndModifiedByWhen(clusterId, alert.name))
        // With on conflict on (alert_name, cluster), one statement both creates and replaces, so
        // the earlier read is only used to pick the result and to skip writes.
        _ <- tzio(
          sql"""
        insert into cdk_admin.alert_v2(alert_name, cluster, updated_at, updated_by, alert_spec, disable)
        values (${alert.name}, ${clusterId}, ${alert.updatedAt}, ${alert.updatedBy}, ${specToDb(
              alert.toSpec
            )}, ${alert.disable})
        on conflict (alert_name, cluster) do update set
          alert_spec = EXCLUDED.alert_spec, disable = EXCLUDED.disable,
          updated_at = EXCLUDED.updated_at, updated_by = EXCLUDED.updated_by
          """.update.run
        ).unless(beforeSpecAndModifiedByWhen.exists(_._5 == alert.toSpec)) // only update if spec has changed
      } yield beforeSpecAndModifiedByWhen)
        .map {
          case None => UpsertResult.Created // before update, nothing existed, so it is a create
          case Some((_, _, _, _, oldSpecDb)) => // before update, something existed, so it is an update
            if (oldSpecDb == alert.toSpec) UpsertResult.NotChanged else UpsertResult.Updated
        }
        .refineOrDie {
          // Only the Kafka Connect foreign key violation is kept as a typed error; every other
          // failure, including one from the first read, dies.
          case DbException.Wrapped(e: org.postgresql.util.PSQLException) if isKafkaConnectNotFound(e) =>
            buildKafkaConnectNotFoundError(alert)
        }

    })

  /**
   * An unknown cluster fails before the update runs; a known cluster with no matching alert
   * updates 0 rows and fails with AlertNotFound.
   */
  override def setDisable(cluster: ClusterSlug, name: AlertName, disable: Boolean): IO[Error, Unit] =
    runError(withClusterId(cluster) { clusterId =>
      tzio(
        sql"update cdk_admin.alert_v2 set disable = $disable where cluster = $clusterId and alert_name = $name".update.run
      ).orDie
    }).flatMap { lineModified =>
      if lineModified > 0 then ZIO.unit else ZIO.fail(Error.AlertNotFound(name))
    }

  /**
   * Deleting an alert that does not exist is not an error: it updates 0 rows and returns false.
   */
  override def delete(cluster: ClusterSlug, name: AlertName): IO[Error.ClusterNotFound, Boolean] =
    runError(withClusterId(cluster) { clusterId =>
      tzio(sql"delete from cdk_admin.alert_v2 where cluster = $clusterId and alert_name = $name".update.run)
        .map(_ > 0)
        .orDie
    })

  /** Returns the alert's spec along with the updatedAt, updatedBy, status and last trigger fields, used by get and to
    * tell a create from an update during upsert
    */
  private def getSpecAndModifiedByWhen(
      cluster: ClusterId,
      name: AlertName
  ) = {
    // Seven columns are selected, but the tuple has five entries because the given Read for
    // AlertSpecOutput consumes the last three, alert_spec, disable and technical_id, together.
    sql"""select a.updated_at, a.updated_by, a.status, a.last_triggered_at, a.alert_spec, a.disable, kc.technical_id from cdk_admin.alert_v2 a inner join cdk_admin.shared_clusters kc on kc.id = a.cluster where a.cluster = $cluster and a.alert_name = $name""".query[(Instant, Email, Option[String], Option[Instant], AlertSpecOutput)].option
  }

  /**
   * A null status column maps to AlertStatus.Idle; any other value goes through
   * fromPrometheusStatus.
   */
  override def get(cluster: ClusterSlug, name: AlertName): IO[Error.ClusterNotFound, Option[AlertV2Output]] =
    runError(withClusterId(cluster) { clusterId =>
      tzio(getSpecAndModifiedByWhen(clusterId, name)).orDie
    })
      .map(
        _.map((updatedAt, updatedBy, status, triggered, spec) =>
          AlertV2Output.fromMetadataAndSpec(
            AlertMetadataOutput(
              name,
              cluster,
              updatedAt,
              updatedBy,
              triggered,
              status.map(AlertStatus.fromPrometheusStatus).getOrElse(AlertStatus.Idle)
            ),
            spec
          )
        )
      )

  /**
   * No cluster or organization filter, so rows for every cluster are counted.
   */
  override def countNumberOfCustomAlerts: UIO[Long] =
    run(sql"select count(*) from cdk_admin.alert_v2".query[Long].unique)

  /**
   * Each optional filter is a text comparison on a field pulled from the alert_spec JSON with ->>;
   * a None filter adds no condition.
   */
  override def list(
      cluster: ClusterSlug,
      connectName: Option[KafkaConnectSlug],
      connectorName: Option[ConnectorName],
      topicName: Option[TopicName],
      alertType: Option[AlertType],
  ): IO[Error.ClusterNotFound, List[AlertV2Output]] =
    runError(withClusterId(cluster) { clusterId =>

      val connectNameFilter   = connectName   map { name => fr"a.alert_spec->>'connectName' = $name" }
      val connectorNameFilter = connectorName map { name => fr"a.alert_spec->>'connectorName' = $name" }
      val topicNameFilter     = topicName     map { name => fr"a.alert_spec->>'topicName' = $name" }
      val alertTypeFilter     = alertType     map { at =>
        // Matched against the fully qualified class name kept in the JSON 'type' field. An
        // AlertType whose toString is TopicAlert gives
        // io.alrelin.monitoring.db.model.AlertSpecDb.TopicAlert, so moving or renaming
        // AlertSpecDb breaks this filter.
        val alertTypeName = s"io.alrelin.monitoring.db.model.AlertSpecDb.${at.toString}"
        fr"a.alert_spec->>'type' = $alertTypeName" }

      // The cluster condition is always present, so the WHERE clause is never empty. For example,
      // connectName Some(c1) alone yields: where a.cluster = ? AND a.alert_spec->>'connectName' =
      // c1.
      val whereFragment = Fragments.whereAnd(fr"a.cluster=${clusterId}",
           List(connectorNameFilter, connectNameFilter, topicNameFilter, alertTypeFilter).flatten*)

      tzio(
        sql"""select a.alert_name, a.updated_at, a.updated_by, a.status, a.last_triggered_at, a.alert_spec, a.disable, kc.technical_id from cdk_admin.alert_v2 a inner join cdk_admin.shared_clusters kc on kc.id = a.cluster ${whereFragment} order by a.alert_name"""
          .query[(AlertName, Instant, Email, Option[String], Option[Instant], AlertSpecOutput)]
          .to[List]
      ).orDie
    })
      .map(
        _.map((alertName, updatedAt, updatedBy, status, triggeredAt, alert) =>
          AlertV2Output.fromMetadataAndSpec(
            AlertMetadataOutput(
              alertName,
              cluster,
              updatedAt,
              updatedBy,
              triggeredAt,
              status.map(AlertStatus.fromPrometheusStatus).getOrElse(AlertStatus.Idle)
            ),
            alert
          )
        )
      )

  /**
   * Disabled alerts are excluded. technical_id is selected twice: the first copy becomes the
   * metadata's ClusterSlug, and the last feeds the spec Read. The NonEmptyList keeps the IN list
   * from being empty.
   */
  override def listActive(clusters: NonEmptyList[ClusterId]): UIO[List[AlertV2Output]] =
    run(sql"""select kc.technical_id, a.alert_name, a.updated_at, a.updated_by, a.status, a.last_triggered_at, a.alert_spec, a.disable, kc.technical_id
            from cdk_admin.alert_v2 a inner join cdk_admin.shared_clusters kc on kc.id = a.cluster where (not a.disable) and ${Fragments.in(fr"kc.id", clusters)}
            order by kc.technical_id, alert_name""".query[
      (ClusterSlug, AlertName, Instant, Email, Option[String], Option[Instant], AlertSpecOutput)
    ].to[List]).map(
      _.map((cluster, name, updatedAt, updatedBy, status, triggeredAt, spec) =>
        AlertV2Output.fromMetadataAndSpec(
          AlertMetadataOutput(
            name,
            cluster,
            updatedAt,
            updatedBy,
            triggeredAt,
            status.map(AlertStatus.fromPrometheusStatus).getOrElse(AlertStatus.Idle)
          ),
          spec
        )
      )
    )

  /**
   * The rows-updated count is discarded, so a call that matches no alert still succeeds.
   */
  override def updateState(cluster: ClusterId, name: AlertName, triggerStartAt: Instant, status: String): UIO[Unit] =
    run(
      sql"update cdk_admin.alert_v2 set status = ${status}, last_triggered_at = ${triggerStartAt} where cluster = ${cluster} and alert_name = ${name}".update.run
    ).unit

  /**
   * Names the Boolean disable column within the Read tuple below.
   */
  type Disable = Boolean

  // Reads a spec from its stored form, the disable flag and the cluster slug (needed to build the promQl)
  given Read[AlertSpecOutput]    = Read[(AlertSpecDb, Disable, ClusterSlug)].map {
    // This stored form carries no metric, so it is read back as a KafkaConnectAlert with
    // FailedTaskCount. Option.when gives Some(true) for a disabled alert and None otherwise, never
    // Some(false).
    case (kc: AlertSpecDb.KafkaConnectFailedTask, disable, slug) =>
      val metricType = KafkaConnectMetricType.FailedTaskCount
      AlertSpecOutput.KafkaConnectAlert(
        kc.connectName,
        kc.connectorName,
        metricType,
        kc.threshold,
        kc.operator,
        promQl = AlertV2.KafkaConnectAlert.promQl(slug, kc.connectName, kc.connectorName, metricType, kc.operator, kc.threshold),
        kc.description,
        kc.displayName,
        Option.when(disable)(disable),
      )
    case (AlertSpecDb.KafkaConnectAlert(connectName, connectorName, threshold, operator, metric, description, displayName), disable, slug) =>
      AlertSpecOutput.KafkaConnectAlert(
        connectName,
        connectorName,
        metric,
        threshold,
        operator,
        promQl = AlertV2.KafkaConnectAlert.promQl(slug, connectName, connectorName, metric, operator, threshold),
        description,
        displayName,
        Option.when(disable)(disable),
      )
    // Unlike the stored field order, the partition is passed last to the topic promQl builder.
    case (AlertSpecDb.TopicAlert(topicName, partition, threshold, operator, metric, description, displayName), disable, slug) =>
      AlertSpecOutput.TopicAlert(
        topicName,
        partition,
        threshold,
        operator,
        metric,
        promQl = AlertV2.TopicAlert.promQl(slug, topicName, metric, operator, threshold, partition),
        description,
        displayName,
        Option.when(disable)(disable),
      )
    case (AlertSpecDb.BrokerAlert(threshold, operator, metric, description, displayName), disable, slug) =>
      AlertSpecOutput.BrokerAlert(
        threshold,
        operator,
        metric,
        promQl = AlertV2.BrokerAlert.promQl(slug, metric, operator, threshold),
        description,
        displayName,
        Option.when(disable)(disable),
      )
  }
}

object PostgresAlertV2Repository {

  /**
   * Builds the repository from the AdminDataSource's datasource through DoobieUtils.buildLayer.
   */
  def layer: URLayer[AdminDataSource, AlertV2Repository] = DoobieUtils.buildLayer(_.datasource, PostgresAlertV2Repository(_))

}
