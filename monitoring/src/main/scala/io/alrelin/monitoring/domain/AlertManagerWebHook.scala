/*
 * Models the Alertmanager webhook body as a list of alerts, each with a status, label and
 * annotation maps and a start time, and derives circe codecs and tapir schemas for them. The
 * accessors read the alert's name and version from annotations and its cluster from the
 * cluster_name label; the private configuration lets absent maps decode as empty.
 */
package io.alrelin.monitoring.domain

import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import sttp.tapir.Schema

import java.time.Instant

/** The part of Alertmanager's webhook payload that monitoring reads. */
final case class AlertManagerWebHook(alerts: List[AlertManagerWebHook.Alert])

object AlertManagerWebHook {
  final case class Alert(
      status: String,
      labels: Map[String, String] = Map.empty,
      annotations: Map[String, String] = Map.empty,
      startsAt: Instant
  ) {
    /** v2 alerts carry a version annotation; v1 alerts have none. */
    def getVersion: String          = annotations.getOrElse("version", "v1")
    /**
     * None when the sender set no "name" annotation.
     */
    def getName: Option[String]     = annotations.get("name")
    /**
     * Raw label text, not parsed here: a value such as "not-a-uuid" comes back as
     * Some("not-a-uuid").
     */
    def getCluster: Option[String]  = labels.get("cluster_name")
  }

  /**
   * withDefaults makes the decoders use the Map.empty defaults above, so an alert without "labels"
   * or "annotations" still decodes instead of failing.
   */
  private given Configuration = Configuration.default.withDefaults

  given Codec[Alert]                = ConfiguredCodec.derived
  given Schema[Alert]               = Schema.derived
  /**
   * Decodes only the "alerts" array; other top-level fields of the payload, such as "version" or
   * "status", are ignored.
   */
  given Codec[AlertManagerWebHook]  = ConfiguredCodec.derived
  given Schema[AlertManagerWebHook] = Schema.derived
}
