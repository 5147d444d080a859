// Stand-in for Fabric (io.fabric.sdk.android.Fabric): `with` keeps the given kits for the process.
package io.fabric.sdk.android

import android.content.Context

abstract class Kit

class Fabric private constructor(val context: Context, val kits: List<Kit>) {
    companion object {
        @Volatile
        private var singleton: Fabric? = null

        @JvmStatic
        fun with(context: Context, vararg kits: Kit): Fabric = synchronized(this) {
            // The kits are only kept and none is started, unlike in Fabric.
            singleton ?: Fabric(context.applicationContext ?: context, kits.toList()).also { singleton = it }
        }
    }
}
