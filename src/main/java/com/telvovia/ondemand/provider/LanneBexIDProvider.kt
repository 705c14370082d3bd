/*
 * Gives other components the player's DRM unique identifier through a content provider. onCreate
 * creates a player with VOPlayerUtils.createPlayer, keeps its identifier in id, saves it in
 * default shared preferences under "DRM_KEY" and then destroys the player. query returns the
 * cached value as a cursor with one row and one "id" column, whatever the URI or arguments.
 * Insert, update and delete throw UnsupportedOperationException.
 */
package com.telvovia.ondemand.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.preference.PreferenceManager
import android.util.Log
import com.telvovia.ondemand.osmp.util.VOPlayerUtils

class LanneBexIDProvider : ContentProvider() {
    /**
     * This stays empty until onCreate sets it, and query reads only this field.
     */
    private var id = ""

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        throw UnsupportedOperationException("Not yet implemented")
    }

    override fun getType(uri: Uri): String? {
        // The same MIME type is returned for every URI.
        return "vnd.android.cursor.item/text"
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException("Not yet implemented")
    }

    override fun onCreate(): Boolean {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The context is attached before onCreate runs, which is why the non-null assertion holds
        // here.
        val player = VOPlayerUtils.createPlayer(context!!)
        id = player.drmUniqueIdentifier
        // apply writes to shared preferences in the background and does not report failure.
        sharedPrefs.edit().putString("DRM_KEY", id).apply()
        // The player is only needed to read the identifier, so it is released straight away.
        player.destroy()
        Log.d("DRMId Provider", "DRMId = ${id}")
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        // The capacity of 1 fits the single row added below.
        val matrixCursor = MatrixCursor(arrayOf("id"), 1)
        Log.d("DRMId Provider", "query: DRMId = ${id}")
        matrixCursor.addRow(arrayOf(id))
        return matrixCursor
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        throw UnsupportedOperationException("Not yet implemented")
    }
}
