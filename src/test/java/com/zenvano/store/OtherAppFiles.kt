/*
 * Acts as another app's content provider for Robolectric tests. serve writes a file under
 * filesDir, registers the provider for the com.other.files authority and returns a content Uri
 * whose path is the file's absolute path, with display name and MIME type carried as query
 * parameters. query, getType and openFile read those parts back. openFile also records its calling
 * thread in readOn, which lives in the companion and so keeps its value across tests.
 */
package com.zenvano.store

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import org.robolectric.Robolectric

/**
 * Another app's content provider for the tests: serves a file by its path, with the display name
 * and type that the Uri's query names.
 */
class OtherAppFiles : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = uri.getQueryParameter("type")
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply {
            // A null name adds no row, so the cursor is empty and callers find no display name.
            uri.getQueryParameter("name")?.let { addRow(arrayOf(it)) }
        }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        readOn = Thread.currentThread()
        // When serve got null bytes no file exists, so open throws FileNotFoundException and the
        // Uri cannot be read.
        return ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        /** The thread that last opened a file. */
        var readOn: Thread? = null

        /** Writes [bytes] (null: no file at all) and returns its Uri under this provider. */
        fun serve(context: Context, file: String, bytes: ByteArray?, name: String? = file, type: String? = null): Uri {
            Robolectric.setupContentProvider(OtherAppFiles::class.java, "com.other.files")
            val f = File(context.filesDir, file)
            bytes?.let { f.writeBytes(it) }
            return Uri.Builder().scheme("content").authority("com.other.files").path(f.path).apply {
                name?.let { appendQueryParameter("name", it) }
                type?.let { appendQueryParameter("type", it) }
            }.build()
        }
    }
}
