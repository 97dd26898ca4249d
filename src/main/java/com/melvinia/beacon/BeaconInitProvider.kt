/*
 * Does all its work in onCreate, which Android calls for manifest providers before
 * Application.onCreate. First the datastore is built and passed to Beacon.init, and then the SDK's
 * dependency container is initialized with its default configuration. Every data method returns
 * null or 0.
 */
package com.melvinia.beacon

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.content.Context
import com.melvinia.beacon.internal.core.data.BeaconPreferences
import sdk.beacon.internal.core.common.di.DependencyContainer

/**
 * Declared in the manifest, so the datastore and the SDK's Koin are set up when the app starts; it
 * serves no data.
 */
class BeaconInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        Beacon.init(initDataStore(context!!))
        DependencyContainer.instance.initialize(context!!, DependencyContainer.instance.defaultConfiguration)
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    companion object {
        private var datastore: BeaconDatastore? = null

        /**
         * Creates the datastore once; later calls return the same one.
         */
        @Synchronized
        fun initDataStore(context: Context): BeaconDatastore =
            datastore ?: BeaconPreferences(context.applicationContext).also { datastore = it }
    }
}
