package com.quavarix.mianji.util

import android.content.Intent
import java.io.Serializable

// Stored under the model's simple class name
fun <T : Serializable> Intent.putModelExtra(model: T) {
    // The reader must look up the same simple class name, and two models of one class overwrite
    // each other.
    putExtra(model.javaClass.simpleName, model)
}
