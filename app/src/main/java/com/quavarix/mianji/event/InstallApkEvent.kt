/*
 * Plain event holding an apkPath string; not a data class, so no generated equals.
 */
package com.quavarix.mianji.event

class InstallApkEvent(val apkPath: String)
