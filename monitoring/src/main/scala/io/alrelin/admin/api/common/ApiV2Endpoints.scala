/*
 * Builds the create, read, update and delete routes of one kind of v2 resource with tapir and ZIO.
 * A caller starts from `ApiV2Endpoints.kind`, which gives a Builder whose examples and type
 * parameters are all Unit. The caller then sets examples, a parent endpoint and list filters
 * through the copy methods, and finally calls `serverLogic` with the business functions.
 * `serverLogic` builds the same route list twice, under "api" and under "public", and returns both
 * lists with the internal `{parent}/{name}` base endpoint. Every route authenticates its caller
 * through AuthenticationChecker and answers failures as one of the five ErrorInfo variants.
 */
package io.alrelin.admin.api.common

import io.alrelin.admin.api.common.EndPoint.*
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.domain.models.UpsertResult
import io.alrelin.core.domain.auth.ApiCaller
import io.circe.{Decoder, Encoder}
import sttp.model.StatusCode
import sttp.tapir.{Codec, CodecFormat, EndpointInput, PublicEndpoint, Schema}
import sttp.tapir.typelevel.ParamConcat
import sttp.tapir.json.circe.*
import sttp.tapir.ztapir.*
import zio.ZIO

/**
 * The case name becomes each route's tag and the start of not-found messages, e.g. "Alert cpu not
 * found".
 */
enum ResourceKind:
  case Alert

/**
 * The lowercased case name is the version path segment, so V2 gives "v2".
 */
enum Version:
  case V2

/** A resource of the v2 API as it is sent and answered: `{metadata, spec}`. */
final case class Resource[M, S](metadata: M, spec: S)

object Resource:
  /**
   * Reads and writes a JSON object with the two fields metadata and spec, using the element types'
   * own circe instances.
   */
  given [M: Encoder: Decoder, S: Encoder: Decoder]: io.circe.Codec[Resource[M, S]] =
    io.circe.Codec.forProduct2("metadata", "spec")(Resource.apply[M, S])(resource => (resource.metadata, resource.spec))
  given [M: Schema, S: Schema]: Schema[Resource[M, S]] = Schema.derived

/**
 * Builds the routes of one kind of resource of the v2 API, under its parent path: the internal set under
 * /api/v2/, the public set under /public/v2/. The examples given to the builder document the routes.
 */
object ApiV2Endpoints:
  /**
   * Every example is Unit, the parent is the bare `endpoint` with no inputs, so P is Unit, and the
   * list route has no extra input.
   */
  def kind(kind: ResourceKind): Builder[Unit, Unit, Unit, Unit, Unit, Unit, Unit] =
    Builder(kind, Version.V2, (), (), (), (), (), endpoint, (), emptyInput, ())

  /** Two inputs as one pair, whatever their types. */
  private def pair[A, B](a: EndpointInput[A], b: EndpointInput[B]): EndpointInput[(A, B)] =
    // The ParamConcat gives each side an arity of 1, so tapir keeps A and B whole instead of
    // flattening tuples. A parent input of a tuple type and a name therefore reach the logic as
    // the pattern (parent, name).
    a.and(b)(using new ParamConcat[A, B] { type Out = (A, B); def leftArity = 1; def rightArity = 1 })

  /**
   * Each ErrorInfo case is matched by exactly one variant, so each case maps to one HTTP status.
   */
  private def errors = oneOf[ErrorInfo](badRequest(), notAuthenticated(), notAllowed(), notFound(), internalServerError())

  /**
   * Each type parameter is the type of one example or input, and it changes when the matching
   * setter is called with a value of another type.
   */
  final case class Builder[M, S, OM, OS, N, P, L](
      kind: ResourceKind,
      version: Version,
      metadataExample: M,
      specExample: S,
      outputMetadataExample: OM,
      outputSpecExample: OS,
      nameExample: N,
      parentEndpoint: PublicEndpoint[P, Unit, Unit, Any],
      parentExample: P,
      listInput: EndpointInput[L],
      listDefault: L
  ):
    def version(version: Version): Builder[M, S, OM, OS, N, P, L] = copy(version = version)
    /**
     * Each setter returns a new Builder with one example and its type parameter replaced, so calls
     * can be chained in any order.
     */
    def metadata[M2](example: M2)       = copy[M2, S, OM, OS, N, P, L](metadataExample = example)
    def spec[S2](example: S2)           = copy[M, S2, OM, OS, N, P, L](specExample = example)
    def outputMetadata[OM2](example: OM2) = copy[M, S, OM2, OS, N, P, L](outputMetadataExample = example)
    def outputSpec[OS2](example: OS2)   = copy[M, S, OM, OS2, N, P, L](outputSpecExample = example)
    def name[N2](example: N2)           = copy[M, S, OM, OS, N2, P, L](nameExample = example)
    /**
     * The parent's inputs are put before the name or body of every route, and its example fills
     * the curl samples.
     */
    def parent[P2](parent: PublicEndpoint[P2, Unit, Unit, Any], example: P2) =
      copy[M, S, OM, OS, N, P2, L](parentEndpoint = parent, parentExample = example)
    /**
     * These extra inputs are added only to the list route, where they come after the parent's
     * inputs.
     */
    def listExtra[L2](input: EndpointInput[L2], default: L2) = copy[M, S, OM, OS, N, P, L2](listInput = input, listDefault = default)

    /** The logic's types are those of the resource; the examples may be of one of its cases. */
    def serverLogic[R, M2 >: M, S2 >: S, OM2 >: OM, OS2 >: OS](
        get: ApiCaller => (P, N) => ZIO[R, ErrorInfo, Option[(OM2, OS2)]],
        list: ApiCaller => (P, L) => ZIO[R, ErrorInfo, List[(OM2, OS2)]],
        delete: ApiCaller => (P, N) => ZIO[R, ErrorInfo, Boolean],
        upsert: ApiCaller => (P, M2, S2) => ZIO[R, ErrorInfo, UpsertResult],
        dryUpsert: ApiCaller => (P, M2, S2) => ZIO[R, ErrorInfo, UpsertResult],
        create: Option[ApiCaller => (P, M2, S2) => ZIO[R, ErrorInfo, Unit]]
    )(using
        Encoder[M2], Decoder[M2], Schema[M2], Encoder[S2], Decoder[S2], Schema[S2],
        Encoder[OM2], Decoder[OM2], Schema[OM2], Encoder[OS2], Decoder[OS2], Schema[OS2],
        Codec[String, N, CodecFormat.TextPlain]
    ): ApiV2Endpoints[R, P, N] =
      // Every route also needs AuthenticationChecker to resolve the bearer token.
      type Env = R & AuthenticationChecker
      val nameInput = path[N]("name").example(nameExample)
      val input     = jsonBody[Resource[M2, S2]].example(Resource(metadataExample, specExample))
      val output    = jsonBody[Resource[OM2, OS2]].example(Resource(outputMetadataExample, outputSpecExample))
      // For kind Alert and name cpu the message is "Alert cpu not found", answered as 404.
      def notFound(name: N) = ErrorInfo.NotFound(s"$kind $name not found")

      // Built once per prefix, so the internal and public route sets differ only in their first
      // path segment.
      def routes(prefix: String): List[ZServerEndpoint[Env, Any]] =
        val base     = endpoint.in(prefix / version.toString.toLowerCase).errorOut(errors).tag(kind.toString)
        // The input is the pair (parent, name), matching the get and delete logic's arguments.
        val withName = base.in(pair(parentEndpoint.input, nameInput))
        // The body input nests as (parent, (dryMode, resource)), so the PUT logic receives
        // (dryMode, resource) as one value.
        val withBody = base.in(pair(parentEndpoint.input, pair(query[Option[Boolean]]("dryMode"), input)))
        List(
          definition(withName.get.out(output)).withCurl((parentExample, nameExample)).withApiCaller[Env]() { caller => (parent, name) =>
            get(caller)(parent, name).someOrFail(notFound(name)).map((metadata, spec) => Resource(metadata, spec))
          },
          definition(base.get.in(pair(parentEndpoint.input, listInput)).out(jsonBody[List[Resource[OM2, OS2]]].example(List(Resource(outputMetadataExample, outputSpecExample)))))
            .withApiCaller[Env]() { caller => (parent, filters) =>
              // Each (metadata, spec) pair is wrapped back into a Resource for the JSON array.
              list(caller)(parent, filters).map(_.map((metadata, spec) => Resource(metadata, spec)))
            },
          definition(withName.delete.out(statusCode(StatusCode.NoContent))).withCurl((parentExample, nameExample)).withApiCaller[Env]() {
            // When `delete` returns false the route fails with 404, and when it returns true it
            // answers 204 with no body.
            caller => (parent, name) => delete(caller)(parent, name).flatMap(deleted => ZIO.fail(notFound(name)).unless(deleted)).unit
          },
          definition(withBody.put.out(jsonBody[UpsertResult])).withApiCaller[Env]() { caller => (parent, body) =>
            // Only dryMode=true selects dryUpsert, while an absent or false dryMode runs upsert.
            val (dryMode, resource) = body
            (if dryMode.contains(true) then dryUpsert else upsert)(caller)(parent, resource.metadata, resource.spec)
          }
        ) ++ create.map { create =>
          definition(base.post.in(pair(parentEndpoint.input, input)).out(statusCode(StatusCode.Created))).withApiCaller[Env]() {
            caller => (parent, resource) => create(caller)(parent, resource.metadata, resource.spec)
          }
        }

      // The returned base endpoint has the internal "api/v2" path with the parent and name inputs,
      // but no error outputs or tag.
      ApiV2Endpoints[R, P, N](
        endpoint.in("api" / version.toString.toLowerCase).in(pair(parentEndpoint.input, nameInput)),
        routes("api"),
        routes("public")
      )

/** The built routes of one kind; `kindEndpointWithName` is the internal `…/{name}` base for further routes. */
final class ApiV2Endpoints[R, P, N](
    val kindEndpointWithName: PublicEndpoint[(P, N), Unit, Unit, Any],
    internal: List[ZServerEndpoint[R & AuthenticationChecker, Any]],
    public: List[ZServerEndpoint[R & AuthenticationChecker, Any]]
):
  /**
   * The environment that the built routes need.
   */
  type Env = R & AuthenticationChecker

  /**
   * Widening lets these routes be combined with others that need a larger environment.
   */
  def getInternalEndpoint[GlobalEnv <: Env]: List[ZServerEndpoint[GlobalEnv, Any]] = internal.map(_.widen[GlobalEnv])
  def getPublicEndpoint[GlobalEnv <: Env]: List[ZServerEndpoint[GlobalEnv, Any]]   = public.map(_.widen[GlobalEnv])
