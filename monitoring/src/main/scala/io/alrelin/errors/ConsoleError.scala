package io.alrelin.errors

enum ConsoleErrorKind:
  case NotFound, BadRequest, Forbidden, ExternalError

/** An error shown to the console's user: its kind picks the HTTP answer, title and message are shown. */
abstract class ConsoleError(val kind: ConsoleErrorKind, val title: String, message: String, cause: Option[Throwable])
    extends Exception(message, cause.orNull)
