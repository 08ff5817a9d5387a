/*
 * Declares the Uri-based content access contract, covering names, sizes, streams, queries,
 * existence and locality, together with a companion factory that supplies the implementation.
 */
package com.gallavio.android

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri

import java.io.InputStream

/**
 * Helper class to manage uri <-> content access, including errors,
 * or mimetype determination.
 */
interface ContentAccess {
    companion object {
        /**
         * Callers get an instance from this factory, so they depend only on this interface.
         */
        fun create(context: Context): ContentAccess = ContentResolverHelperImpl(context)
    }

    fun getContentResolver(): ContentResolver
    fun getFileName(file: Uri): String?
    fun getSize(file: Uri): Long
    fun openInputStream2(uri: Uri): InputStream?
    fun query2(contentUri: Uri, proj: Array<String?>): Cursor?
    fun getParentFolderName(mediaFile: Uri): String?
    fun exists(file: Uri): Boolean
    fun isLocalFile(file: Uri): Boolean
}
