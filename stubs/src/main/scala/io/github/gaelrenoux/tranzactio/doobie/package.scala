/*
 * Stand-in for tranzactio's doobie module (io.github.gaelrenoux.tranzactio.doobie), which no registry serves.
 * Written from this project's calls only: `tzio`, `Connection` and `Database`. Transactions are handled by
 * tranzactio-core (DatabaseServiceBase, ConnectionSource); queries run with doobie.
 */
package io.github.gaelrenoux.tranzactio.doobie

import _root_.doobie.free.connection.ConnectionIO
import _root_.doobie.implicits.*
import _root_.doobie.util.transactor.{Strategy, Transactor}
import io.github.gaelrenoux.tranzactio.{ConnectionSource, DatabaseModuleBase, DatabaseServiceBase, DbException, EmptyDbContext}
import zio.interop.catz.*
import zio.{Task, Trace, ZIO, ZLayer}

/** A query runs on a transactor; inside `Database` it is bound to the transaction's JDBC connection. */
type Connection = Transactor[Task]

type Database = DatabaseServiceBase[Connection]

def tzio[A](query: => ConnectionIO[A])(using Trace): ZIO[Connection, DbException, A] =
  ZIO.serviceWithZIO[Connection](transactor => query.transact(transactor)).mapError(DbException.Wrapped(_))

object Database extends DatabaseModuleBase[Connection, Database, EmptyDbContext.type]:
  /** Commit and rollback are tranzactio-core's: the transactor itself leaves the connection alone. */
  override def fromConnectionSource(using dbContext: EmptyDbContext.type, trace: Trace): ZLayer[ConnectionSource, Nothing, Database] =
    ZLayer.fromFunction((source: ConnectionSource) =>
      new DatabaseServiceBase[Connection](source):
        override def connectionFromJdbc(connection: => java.sql.Connection)(using Trace): ZIO[Any, Nothing, Connection] =
          ZIO.succeed(Transactor.strategy.set(Transactor.fromConnection[Task](connection, None), Strategy.void))
    )
