package io.fenteno.views.presentation

import android.content.Context
import android.widget.FrameLayout

/** The view group that holds a presentation of the library. */
internal class PLYPresentationView(context: Context) : FrameLayout(context)
