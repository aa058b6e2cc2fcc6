package io.fenteno.models

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName

/** The backend's error body: `{"error": {"code": ..., "email_hint": ...}}`. */
internal class PLYApiErrorResponse(val error: Error?) {
    class Error(val code: String?, @SerializedName("email_hint") val emailHint: String?)

    companion object {
        /** The error of [body]; a null or unreadable body gives an error without code. */
        fun parseErrorEnvelope(body: String?): Error {
            val parsed = try {
                Gson().fromJson(body, PLYApiErrorResponse::class.java)
            } catch (e: JsonParseException) {
                null
            }
            return parsed?.error ?: Error(null, null)
        }
    }
}
