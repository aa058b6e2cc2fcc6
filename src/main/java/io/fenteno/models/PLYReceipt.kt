package io.fenteno.models

/** A receipt of the backend; [status] is COMPLETED, FAILED, PENDING, ABSENT or TRANSMITTING. */
internal class PLYReceipt(val id: String?, val status: String?)
