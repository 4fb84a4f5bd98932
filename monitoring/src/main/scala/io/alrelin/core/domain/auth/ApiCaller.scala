package io.alrelin.core.domain.auth

import io.alrelin.core.domain.values.Email

/** The authenticated caller of an API route. */
final case class ApiCaller(userEmail: Email) {
  def auditLogEmail: Email = userEmail
}
