package io.fenteno.models

/** The backend's answer about a receipt, with the user's purchases when it carries them. */
internal class PLYReceiptResponse(val receipt: PLYReceipt?, val purchases: PLYPurchaseResponse?)
