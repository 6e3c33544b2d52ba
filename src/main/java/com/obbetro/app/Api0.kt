/*
 * Builds an HttpError from an Answer's status and error field.
 */
package com.obbetro.app

import com.obbetro.app.data.Api
import com.obbetro.shared.Answer

object Api0 {
  fun err(a: Answer): Api.HttpError =
    Api.HttpError(a.status, a.data?.get("error")?.toString() ?: "Error ${a.status}")
}
