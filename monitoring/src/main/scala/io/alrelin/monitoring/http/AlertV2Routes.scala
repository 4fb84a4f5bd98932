/*
 * Serves the v2 HTTP API for alerts nested under a cluster path, built by one resource-endpoint
 * builder that is given sample metadata and specs, the parent path, the list filters and one
 * handler per operation. Each handler gets AlertService from the ZIO environment and maps its
 * failures to ErrorInfo with errorInfo. The upsert, dry-upsert and create handlers first check
 * that the cluster in the path equals the cluster in the body metadata. A separate PUT endpoint
 * toggles an alert's disabled flag and is added only to the internal endpoint list; the public
 * list comes from the builder alone.
 */
package io.alrelin.monitoring.http

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.api.common.ConsoleErrorInfoEncoder.consoleErrorInfoEncoder
import io.alrelin.admin.api.common.EndPoint.{internalServerError, notAllowed, notAuthenticated, notFound}
import io.alrelin.admin.api.common.ErrorInfoEncoder.ZIOErrInfoOps
import io.alrelin.admin.api.common._
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.common.circe.CdkCirceTapir
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.devtools.api.common.LanguageExtensions._
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.monitoring.AlertService
import io.alrelin.monitoring.domain.v2._
import sttp.tapir._
import sttp.tapir.ztapir.ZServerEndpoint
import zio.ZIO

import java.time.Instant
import scala.annotation.nowarn
import io.alrelin.core.domain.cluster.KafkaConnectValues._
import io.alrelin.core.domain.values.{AlertName, Email, ResourceName}

object AlertV2Routes {

  type Env = endpoints.Env

  /**
   * Sample query text that appears in the sample output spec of a Kafka Connect alert.
   */
  private val aPromQl =
    "kafka_connect_failed_tasks{cluster_name=\"f9af33a6-88ee-534f-cb62-46094d233d5c\",cluster_id=\"shadow-sample\",connect_cluster_id=\"cloud-confluent\",connector=\"elasticsearch-ksqldb\"}"

  /**
   * Tuple order must match the query inputs in listExtra (connector, connect, topic, alertType),
   * because listAlertLogic destructures it in that order.
   */
  type ListFilter = (
      Option[ConnectorName],
      Option[KafkaConnectSlug],
      Option[TopicName],
      Option[AlertType]
  )

  /**
   * Lets the alertType query parameter decode to and from AlertType values as plain text strings.
   */
  given Codec[String, AlertType, CodecFormat.TextPlain] = Codec.derivedEnumeration[String, AlertType].defaultStringBased

  private val alertNameExample = AlertName(ResourceName.unsafe("alert"))
  private val clusterSlugExample = ClusterSlug("my-cluster")

  /**
   * The values given to metadata, spec, outputSpec and outputMetadata are samples; the tuple after
   * the listExtra query inputs is the default of four empty filters.
   */
  private[http] val endpoints = ApiV2Endpoints
    .kind(ResourceKind.Alert)
    .version(Version.V2)
    .metadata(AlertMetadata(AlertName(ResourceName.unsafe("alert")), ClusterSlug("cluster")))
    .spec(
      AlertSpec.KafkaConnectAlert(
        connectName = KafkaConnectSlug(NonEmptyString.unsafeFrom("connect")),
        connectorName = ConnectorName("connector"),
        threshold = 1,
        metric = KafkaConnectMetricType.FailedTaskCount,
        operator = Operator.GreaterThan
      )
    )
    .outputSpec(
      AlertSpecOutput.KafkaConnectAlert(
        KafkaConnectSlug(NonEmptyString.unsafeFrom("connect")),
        ConnectorName("connector"),
        KafkaConnectMetricType.FailedTaskCount,
        1,
        Operator.GreaterThan,
        aPromQl
      )
    )
    .outputMetadata(
      AlertMetadataOutput(
        alertNameExample,
        clusterSlugExample,
        Instant.EPOCH,
        Email("someone@somewhere.com"),
        Some(Instant.EPOCH),
        AlertStatus.Idle
      )
    )
    .name(alertNameExample)
    .parent(endpoint.in("cluster" / path[ClusterSlug]("cluster") / "alert"), clusterSlugExample)
    .listExtra(
      query[Option[ConnectorName]]("connector")
        .description("Filter by connector name") /
        query[Option[KafkaConnectSlug]]("connect")
          .description("Filter by connect name") /
        query[Option[TopicName]]("topic")
          .description("Filter by topic name") /
        query[Option[AlertType]]("alertType")
          .description("Filter by alert type "),
      (None, None, None, None)
    )
    .serverLogic(
      getAlertLogic,
      listAlertLogic,
      deleteAlertLogic,
      upsertAlertLogic,
      dryUpsertAlertLogic,
      Some(createAlertLogic)
    )

  /**
   * Builds the GET handler for one alert; mapC converts the found alert, if any, into its metadata
   * and spec outputs, so an absent alert stays None.
   */
  private def getAlertLogic(
      apiCaller: ApiCaller
  ): (ClusterSlug, AlertName) => ZIO[AlertService, ErrorInfo, Option[(AlertMetadataOutput, AlertSpecOutput)]] =
    (cluster: ClusterSlug, alertName: AlertName) =>
      ZIO
        .serviceWithZIO[AlertService](_.getAlert(apiCaller, cluster, alertName))
        .mapC(_.toMetadataAndSpec)
        .errorInfo

  private def listAlertLogic(
      apiCaller: ApiCaller
  ): (ClusterSlug, ListFilter) => ZIO[AlertService, ErrorInfo, List[(AlertMetadataOutput, AlertSpecOutput)]] =
    (cluster: ClusterSlug, filters: ListFilter) => {
      // The service takes the connect filter before the connector filter, the reverse of the tuple
      // order, so the call below swaps them.
      val (connector, connect, topicName, alertType) = filters
      ZIO
        .serviceWithZIO[AlertService](_.listAlert(apiCaller, cluster, connect, connector, topicName, alertType))
        .mapC(_.toMetadataAndSpec)
        .errorInfo
    }

  private def deleteAlertLogic(
      apiCaller: ApiCaller
  ): (ClusterSlug, AlertName) => ZIO[AlertService, ErrorInfo, Boolean] =
    (cluster: ClusterSlug, alertName: AlertName) =>
      ZIO
        .serviceWithZIO[AlertService](_.deleteAlert(apiCaller, cluster, alertName))
        .errorInfo

  /**
   * Because of *>, the upsert runs only if the cluster check passes; a mismatch ends the request
   * with that BadRequest.
   */
  private def upsertAlertLogic(
      apiCaller: ApiCaller
  )(cluster: ClusterSlug, metadata: AlertMetadata, spec: AlertSpec): ZIO[AlertService, ErrorInfo, UpsertResult] =
    failIfClusterNameNotCoherentWithPath(cluster, metadata) *>
      ZIO
        .serviceWithZIO[AlertService](_.upsertAlert(apiCaller, AlertV2.fromMetadataAndSpec(metadata, spec)))
        .errorInfo

  /**
   * Fails every request with BadRequest, but the cluster check runs first, so a path/body mismatch
   * reports the mismatch message instead.
   */
  @nowarn
  private def dryUpsertAlertLogic(
      apiCaller: ApiCaller
  )(cluster: ClusterSlug, metadata: AlertMetadata, spec: AlertSpec): ZIO[AlertService, ErrorInfo, UpsertResult] =
    failIfClusterNameNotCoherentWithPath(cluster, metadata) *>
      ZIO
        .fail[ErrorInfo](ErrorInfo.BadRequest("Dry upsert is not supported for alerts"))
        .errorInfo

  /**
   * Unlike upsert, create returns Unit; the builder receives it wrapped in Some.
   */
  private def createAlertLogic(
      apiCaller: ApiCaller
  )(cluster: ClusterSlug, metadata: AlertMetadata, spec: AlertSpec): ZIO[AlertService, ErrorInfo, Unit] =
    failIfClusterNameNotCoherentWithPath(cluster, metadata) *>
      ZIO
        .serviceWithZIO[AlertService](_.createAlert(apiCaller, AlertV2.fromMetadataAndSpec(metadata, spec)))
        .errorInfo

  /**
   * Succeeds without effect when both slugs are equal; for path "a" and body cluster "b" it fails
   * with a BadRequest naming both.
   */
  private def failIfClusterNameNotCoherentWithPath(cluster: ClusterSlug, metadata: AlertMetadata) =
    ZIO
      .fail(
        ErrorInfo.BadRequest(
          s"Cluster name in path ($cluster) and in body (${metadata.cluster}) are not the same"
        )
      )
      .unless(cluster == metadata.cluster)

  /**
    * Enables or disables an alert (PUT)
    */
  def setDisable[GlobalEnv <: Env]: ZServerEndpoint[GlobalEnv, Any] = {
    // Adds "disable" to the named-alert path, takes a JSON boolean body via PUT, declares four
    // error outcomes and documents a curl example using the sample cluster, sample alert and true.
    val capabilities = EndPoint
      .definition(
        endpoints.kindEndpointWithName
          .in(stringToPath("disable"))
          .put
          .in(CdkCirceTapir.jsonBody[Boolean])
          .errorOut(
            oneOf[ErrorInfo](
              internalServerError(),
              notAuthenticated(),
              notAllowed(),
              notFound("No alert with this name exists")
            )
          )
      )
      .withCurl((clusterSlugExample, alertNameExample, true))

    // The decoded input is the cluster slug, alert name and boolean body, passed to setDisable as
    // the disable flag; the service result is dropped by unit.
    capabilities.withApiCaller() { apiCaller => { case (clusterSlug, alertName, disable) =>
      ZIO
        .serviceWithZIO[AlertService](_.setDisable(apiCaller, clusterSlug, alertName, disable))
        .errorInfo
        .unit
    }
    }
  }

  /**
   * Internal callers get the disable endpoint first, followed by every internal endpoint the
   * builder produces.
   */
  def getInternalEndpoint[GlobalEnv <: Env]: List[ZServerEndpoint[GlobalEnv, Any]] =
    setDisable :: endpoints.getInternalEndpoint
  def getPublicEndpoint[GlobalEnv <: Env]: List[ZServerEndpoint[GlobalEnv, Any]] = endpoints.getPublicEndpoint
}
