package io.alrelin.admin.domain.dtos

import io.alrelin.core.domain.organization.OrganizationId

/** The values put in place of a template's {{KEY}} placeholders. */
final case class Substitutions(values: Map[String, String])

final case class SendAlertRequest(
    organizationId: OrganizationId,
    targetUserId: Option[String],
    templateName: String,
    channelName: Option[String],
    targetGroupId: Option[String],
    substitutions: Substitutions
)
