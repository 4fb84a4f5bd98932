/*
 * Runs doobie programs in tranzactio transactions, and builds a service layer from a data source
 * taken out of the environment.
 */
package io.alrelin.db

import doobie.free.connection.ConnectionIO
import io.github.gaelrenoux.tranzactio.EmptyDbContext
import io.github.gaelrenoux.tranzactio.doobie.{Connection, Database, tzio}
import zio.{IO, Tag, UIO, URLayer, ZIO, ZLayer}

import javax.sql.DataSource

/** Runs queries in a transaction of `database`: database failures are defects. */
trait DoobieUtils {
  val database: Database

  /**
   * The query runs in its own transaction, and SQL failures and transaction failures both become
   * defects, so the result has no typed error.
   */
  def run[A](query: ConnectionIO[A]): UIO[A] = database.transactionOrDie(tzio(query).orDie)

  /**
   * Keeps the program's own error E, while a failure to open or commit the transaction still dies.
   */
  def runError[E, A](zio: ZIO[Connection, E, A]): IO[E, A] = database.transactionOrDie(zio)
}

object DoobieUtils {
  /**
   * Takes the DataSource out of S, builds a Database on it, then builds the service with `make`.
   */
  def buildLayer[S: Tag, A: Tag](datasource: S => DataSource, make: Database => A): URLayer[S, A] = {
    given EmptyDbContext.type = EmptyDbContext
    ZLayer.fromFunction(datasource) >>> Database.fromDatasource >>> ZLayer.fromFunction(make)
  }
}
