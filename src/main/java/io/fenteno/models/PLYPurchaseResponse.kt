package io.fenteno.models

/** The plans the user has purchased. */
internal class PLYPurchaseResponse(val plans: List<String>?)
