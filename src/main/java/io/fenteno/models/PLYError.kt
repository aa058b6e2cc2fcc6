package io.fenteno.models

import io.fenteno.R

/** A runtime error of the library, with the string ids of its alert. */
sealed class PLYError(val titleKey: Int, val contentKey: Int) {
    class Network(val throwable: Throwable?) : PLYError(R.string.ply_error_network_title, R.string.ply_error_network_content)

    class Unknown : PLYError(R.string.ply_error_unknown_title, R.string.ply_error_unknown_content)
}
