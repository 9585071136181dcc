/*
 * Runs one of two blocking I/O jobs, chosen by kind, when an executor calls call(). Kind 0 writes
 * a JSON value as a text file to Drive's app-data folder and returns the new file's id. Kind 1
 * opens an asset as a stream, or a file on disk when the asset is not listed. The constructors set
 * the three fields once and call() casts them to the types its kind expects.
 */
package app.core

import android.content.res.AssetManager
import com.google.api.services.drive.model.File
import model.JsonValue
import model.JsonWriter
import com.google.api.client.http.ByteArrayContent
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.Callable

class TaskCallable : Callable<Any?> {
    // Selects which of the tasks in call() this instance runs
    @JvmField val kind: Int
    @JvmField val target: Any?
    @JvmField val key: Any?
    @JvmField val value: Any?

    constructor(assets: AssetManager, path: String, fallbackPath: String) {
        // The asset form: target is the AssetManager, key the asset path, value the fallback path.
        kind = 1
        target = assets
        key = path
        value = fallbackPath
    }

    @Throws(IOException::class)
    override fun call(): Any? {
        when (kind) {
            0 -> {
                val manager = target as DriveMirrorManager
                val root = value as JsonValue
                val title = key as String
                val byteStream = ByteArrayOutputStream()
                JsonWriter.writeTo(byteStream, root)
                val contents: ByteArray = byteStream.toByteArray()
                val mediaContent = ByteArrayContent("text/plain", contents)
                // "appDataFolder" as the parent puts the file in the app's hidden Drive space.
                val objectMetadata = File().setParents(listOf<String>("appDataFolder"))
                    .setMimeType("text/plain").setName(title)
                // execute() blocks on the network, so this must not run on the main thread.
                val file: File? = manager.drive.files().create(objectMetadata, mediaContent).execute()
                if (file != null) {
                    return file.id
                }
                throw IOException("Null result when requesting file creation.")
            }
            1 -> {
                val assets = target as AssetManager
                val path = key as String
                val fallbackPath = value as String

                // For "maps/trail.json" the folder "maps" is listed and searched for "trail.json";
                // a path without a slash lists the asset root.
                val dirPos = path.lastIndexOf('/')
                val fileName: String
                val files: Array<String>?
                if (dirPos != -1) {
                    fileName = path.substring(dirPos + 1)
                    files = assets.list(path.substring(0, dirPos))
                } else {
                    files = assets.list("")
                    fileName = path
                }
                if (files != null) {
                    for (entry in files) {
                        if (fileName == entry) {
                            // The asset is opened only when it is listed, which avoids the
                            // exception that opening a missing asset throws.
                            return assets.open(path)
                        }
                    }
                }
                // FileInputStream throws FileNotFoundException when the fallback file is missing
                // too.
                val file = java.io.File(fallbackPath)
                return FileInputStream(file)
            }
        }
        // Any kind other than 0 or 1 returns null.
        return null
    }

    /**
     * value comes before key in this parameter list.
     */
    constructor(target: Any?, value: Any?, key: Any?, kind: Int) {
        this.kind = kind
        this.target = target
        this.value = value
        this.key = key
    }
}
