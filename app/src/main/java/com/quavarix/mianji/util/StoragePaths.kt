/*
 * Builds fixed paths under the external storage root for the app's image and file folders, and
 * creates those folders on request. Every path is computed once, when the object is first used.
 */
package com.quavarix.mianji.util

import android.os.Environment
import java.io.File

object StoragePaths {
    var appFolder = "com.example.appdata"; private set
    private val externalRoot: String = Environment.getExternalStorageDirectory().path + File.separator

    private val appRoot: String

    private val imageDir: String
    private val fileDir: String

    var jpegExtension = ".jpg"; private set
    private var pngExtension = ".png"

    init {
        appFolder = "com.example.appdata"
        // appRoot ends with a separator, so imageDir becomes root/appFolder/image/ and fileDir
        // becomes root/appFolder/file/.
        appRoot = externalRoot + appFolder + File.separator
        imageDir = appRoot + "image" + File.separator
        fileDir = appRoot + "file" + File.separator
    }

    fun ensureImageDir(): File? {
        val dir = File(imageDir)
        // mkdirs returns false both when creation fails and when the folder already exists. That
        // result is dropped, so the File is returned either way.
        dir.mkdirs()
        return dir
    }

    fun ensureFileDir(): File? {
        val dir = File(fileDir)
        dir.mkdirs()
        return dir
    }

    // The public folder that BaseActivity's DownloadManager request saves the update into.
    fun downloadDirectory(): File? = Environment.getExternalStoragePublicDirectory(appFolder)
}
