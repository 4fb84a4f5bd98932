/*
 * Turns ErrorInfo cases into tapir output variants and wraps public endpoints with bearer-token
 * authentication. Each variant helper pairs one HTTP status and a description with a JSON
 * ErrorInfo body that matches only its own case. EndpointDefinition can add a curl sample to an
 * endpoint's description. Its `withApiCaller` adds a security step that resolves the token into an
 * ApiCaller before the route's logic runs.
 */
package io.alrelin.admin.api.common

import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.core.domain.auth.ApiCaller
import sttp.model.StatusCode
import sttp.tapir.{EndpointOutput, PublicEndpoint}
import sttp.tapir.json.circe.*
import sttp.tapir.ztapir.*
import zio.ZIO

object EndPoint {

  /**
   * Values the partial function is not defined for do not match this variant, so tapir tries the
   * next variant in its `oneOf`.
   */
  private def variant(status: StatusCode, description: String)(matches: PartialFunction[Any, Boolean]) =
    oneOfVariantValueMatcher(status, jsonBody[ErrorInfo].description(description))(matches)

  def badRequest(description: String = "Invalid request"): EndpointOutput.OneOfVariant[ErrorInfo] =
    variant(StatusCode.BadRequest, description) { case _: ErrorInfo.BadRequest => true }

  def notAuthenticated(description: String = "Missing or invalid bearer token"): EndpointOutput.OneOfVariant[ErrorInfo] =
    variant(StatusCode.Unauthorized, description) { case _: ErrorInfo.NotAuthenticated => true }

  def notAllowed(description: String = "Not allowed"): EndpointOutput.OneOfVariant[ErrorInfo] =
    variant(StatusCode.Forbidden, description) { case _: ErrorInfo.NotAllowed => true }

  def notFound(description: String = "Not found"): EndpointOutput.OneOfVariant[ErrorInfo] =
    variant(StatusCode.NotFound, description) { case _: ErrorInfo.NotFound => true }

  def internalServerError(description: String = "Internal server error"): EndpointOutput.OneOfVariant[ErrorInfo] =
    variant(StatusCode.InternalServerError, description) { case _: ErrorInfo.InternalServerError => true }

  /** An endpoint of the console's API: its routes authenticate the caller with a bearer token. */
  final case class EndpointDefinition[I, O](endpoint: PublicEndpoint[I, ErrorInfo, O, Any]) {

    /** Adds to the description a curl call of the endpoint, path values and body taken from the example input. */
    def withCurl(example: I): EndpointDefinition[I, O] = {
      // A tuple example gives one value per element; any other example is a single value.
      val values       = example match { case tuple: Tuple => tuple.toList; case value => List(value) }
      // Counts the `{` placeholders in the path template, which is the number of leading values
      // used as path segments.
      val pathCaptures = endpoint.showPathTemplate(includeAuth = false, showQueryParamsAs = None).count(_ == '{')
      // tapir numbers the captures from 1, so for a template `/v2/{x}/{y}` and the example ("c1",
      // "cpu") the path is `/v2/c1/cpu`.
      val path         = endpoint.showPathTemplate((index, _) => String.valueOf(values(index - 1)), includeAuth = false, showQueryParamsAs = None)
      // Every value after the path captures becomes a `-d` JSON body, written with its toString.
      val body         = values.drop(pathCaptures).map(value => s" -H 'Content-Type: application/json' -d '$value'").mkString
      // GET is used when the endpoint has no method, and the host and token are fixed sample
      // values.
      val curl = s"curl -X ${endpoint.method.fold("GET")(_.method)} -H 'Authorization: Bearer <email>' 'http://localhost:8080$path'$body"
      // The curl call is put after the existing description with a blank line between them, or is
      // used alone when there is no description.
      copy(endpoint = endpoint.description(endpoint.info.description.fold(curl)(description => s"$description\n\n$curl")))
    }

    /**
     * The bearer header is optional, so a missing header reaches `authenticate` as None. Any
     * ErrorInfo it fails with is answered through the endpoint's error variants before the logic
     * runs.
     */
    def withApiCaller[R <: AuthenticationChecker]()(logic: ApiCaller => I => ZIO[R, ErrorInfo, O]): ZServerEndpoint[R, Any] =
      endpoint
        .securityIn(auth.bearer[Option[String]]())
        .zServerSecurityLogic[R, ApiCaller](token => ZIO.serviceWithZIO[AuthenticationChecker](_.authenticate(token)))
        .serverLogic[R](caller => input => logic(caller)(input))

    /** A route of the console's internal API. */
    def internalApi[R <: AuthenticationChecker](logic: ApiCaller => I => ZIO[R, ErrorInfo, O]): ZServerEndpoint[R, Any] =
      // Builds the same authenticated route as withApiCaller.
      withApiCaller[R]()(logic)
  }

  /**
   * Entry point for the withCurl and withApiCaller helpers.
   */
  def definition[I, O](endpoint: PublicEndpoint[I, ErrorInfo, O, Any]): EndpointDefinition[I, O] = EndpointDefinition(endpoint)
}
