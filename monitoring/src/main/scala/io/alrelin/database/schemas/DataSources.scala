package io.alrelin.database.schemas

import doobie.util.transactor.Transactor
import zio.Task

import javax.sql.DataSource

/** The monitoring tables (cdk_monitoring), reached through a doobie transactor. */
final case class MonitoringDataSource(doobieTransactor: Transactor[Task])

/** The admin tables (cdk_admin), reached through tranzactio transactions. */
final case class AdminDataSource(datasource: DataSource)
