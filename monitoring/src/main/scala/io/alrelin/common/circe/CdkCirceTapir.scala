package io.alrelin.common.circe

import sttp.tapir.json.circe.TapirJsonCirce

/** tapir's circe JSON bodies, as the console's endpoints use them. */
object CdkCirceTapir extends TapirJsonCirce
