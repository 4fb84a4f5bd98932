/*
 * Stand-in for doobie-refined (doobie.refined.implicits), which no registry serves: doobie instances for
 * refined types, checked with refined's own predicates.
 */
package doobie.refined

import doobie.util.{Get, Put}
import eu.timepit.refined.api.{RefType, Refined, Validate}

object implicits:
  implicit def refinedPut[T, P](implicit put: Put[T]): Put[Refined[T, P]] = put.contramap(_.value)

  implicit def refinedGet[T, P](implicit get: Get[T], validate: Validate[T, P]): Get[Refined[T, P]] =
    get.temap(value => RefType[Refined].refine[P](value))(using cats.Show.fromToString)
