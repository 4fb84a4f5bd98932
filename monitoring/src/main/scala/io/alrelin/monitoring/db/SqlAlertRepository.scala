/*
 * Stores monitoring alerts in the cdk_monitoring.alert Postgres table through doobie, run as ZIO
 * effects via tranzactio. Each method builds SQL, runs it under tzio, turns database failures into
 * defects with orDie and supplies the shared transactor through a fixed layer, so callers get UIO
 * results that cannot fail. Rows pass through model.Alert to and from the domain Alert, and the
 * given Meta instances store AlertId and AlertElements as text.
 */
package io.alrelin.monitoring.db

import doobie._
import doobie.implicits._
import doobie.postgres.implicits._
import io.circe.Printer
import io.circe.parser._
import io.alrelin.database.schemas.MonitoringDataSource
import io.alrelin.devtools.api.common.LanguageExtensions.mapC
import io.alrelin.monitoring.db.SqlAlertRepository.codec.given
import io.alrelin.monitoring.domain.{Alert, AlertElements, AlertId}
import io.alrelin.monitoring.{AlertFilter, AlertRepository}
import io.github.gaelrenoux.tranzactio.doobie.tzio
import zio.{ULayer, _}

class SqlAlertRepository(transactor: Transactor[Task]) extends AlertRepository {

  // Layer providing the transactor to the tranzactio queries
  private val dsLayer: ULayer[Transactor[Task]] = ZLayer.succeed(transactor)

  // SELECT Query to list all Alerts from database
  override def selectAllAlerts(filter: AlertFilter): UIO[List[Alert]] = {
    // Cluster ids are compared as strings; with no cluster filter this is None and adds no IN
    // clause.
    val clustersFilter = filter.clustersId.map(clusters => Fragments.in(fr"cluster_id", clusters.map(_.toString)))
    val isActiveFilter = Option.when(filter.onlyActive)(fr"is_active")
    tzio {
      // whereAndOpt joins whichever filters are present with AND and emits no WHERE when both are
      // None.
      val q = sql"""
        SELECT id, cluster_id, name, description, query, is_builtin, is_active, elements, updated_by, updated_at
        FROM cdk_monitoring.alert
      """ ++ Fragments.whereAndOpt(clustersFilter, isActiveFilter)
      q.query[model.Alert]
        .to[List]
    }
      // Maps each element of the resulting List to its domain form.
      .mapC(_.toDomain)
      // Database errors become defects.
      .orDie
      // To provide the transactor to the call.
      .provideLayer(dsLayer)
  }

  override def upsertAlerts(alerts: List[Alert], overwriteOnConflict: Boolean = false): UIO[Unit] = tzio {
    val onConflict =
      // With overwrite, is_builtin is left out of the SET list, so an existing row keeps its
      // built-in flag.
      if (overwriteOnConflict) {
        s"""
          ON CONFLICT (id) DO UPDATE
          SET cluster_id = excluded.cluster_id,
              name = excluded.name,
              description = excluded.description,
              query = excluded.query,
              is_active = excluded.is_active,
              elements = excluded.elements,
              updated_by = excluded.updated_by,
              updated_at = excluded.updated_at
        """
      } else {
        s"""
          ON CONFLICT (id) DO NOTHING
        """
      }
    val insert =
      s"""
        INSERT INTO cdk_monitoring.alert (id, cluster_id, name, description, query, is_builtin, is_active, elements, updated_by, updated_at)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""" ++ onConflict
    // All alerts go through one batched prepared statement, and the affected-row count is dropped
    // by unit.
    Update[model.Alert](insert).updateMany(alerts.map(model.Alert.fromDomain))
  }.unit
    .orDie
    .provideLayer(dsLayer)

  override def setAlertActive(id: AlertId, isActive: Boolean): UIO[Boolean] = tzio {
    // True when at least one row changed; an unknown id gives false.
    sql"UPDATE cdk_monitoring.alert SET is_active = $isActive WHERE id = $id".update.run
  }.map(_ > 0)
    .orDie
    .provideLayer(dsLayer)

  override def deleteAlert(id: AlertId): UIO[Boolean] = tzio {
    // Built-in alerts are never deleted, so for them this returns false even when the id exists.
    sql"DELETE FROM cdk_monitoring.alert WHERE id = $id AND NOT is_builtin".update.run
  }.map(_ > 0)
    .orDie
    .provideLayer(dsLayer)
}

object SqlAlertRepository {
  object codec {
    given Meta[AlertId] = Meta[String].timap(AlertId.apply)(identity)
    /**
     * Elements are kept as compact JSON text; unparseable JSON throws while reading, which orDie
     * turns into a defect.
     */
    given Meta[AlertElements] = Meta[String]
      .timap(json => parse(json).fold(e => throw e, AlertElements.apply))(elements => Printer.noSpaces.print(elements))
  }

  def layer: ZLayer[MonitoringDataSource, Nothing, SqlAlertRepository] =
    ZLayer(ZIO.service[MonitoringDataSource].map(source => new SqlAlertRepository(source.doobieTransactor)))
}
