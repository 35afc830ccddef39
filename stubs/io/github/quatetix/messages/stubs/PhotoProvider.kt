// Stands in for the system photo picker's media provider: serves the photos it hands out as generated
// JPEGs with real pixels (content://media/picker/N, N the photo's side in pixels).
package io.github.quatetix.messages.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class PhotoProvider : ContentProvider() {
    override fun onCreate() = true

    override fun getType(uri: Uri) = "image/jpeg"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val side = uri.lastPathSegment!!.toInt()
        val file = File(context!!.getDir("picker", 0), "$side.jpg")
        if (!file.exists()) {
            val pixels = IntArray(side * side) { Color.rgb(it % side * 255 / side, it / side * 255 / side, 128) }
            val photo = Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888)
            file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Every query gives null here, while the system picker's provider answers with a cursor of the
     * photo's columns, such as its name and size.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
