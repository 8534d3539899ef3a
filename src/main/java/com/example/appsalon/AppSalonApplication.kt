/*
 * Builds the Room database and its image cache folder lazily, on first use of localSyncService,
 * and at startup copies the airtable_base_url setting into AirtableClient's shared companion
 * field.
 */
package com.example.appsalon

import android.app.Application
import androidx.room.Room
import com.example.appsalon.data.AirtableClient
import com.example.appsalon.data.local.LocalDatabase
import com.example.appsalon.data.local.LocalSyncService
import java.io.File

class AppSalonApplication : Application() {

    /**
     * One instance for the whole app, so every screen shares the same database and cache folder.
     */
    val localSyncService by lazy {
        val db = Room.databaseBuilder(this, LocalDatabase::class.java, "appsalon.db").build()
        LocalSyncService(db, File(cacheDir, "images"))
    }

    override fun onCreate() {
        super.onCreate()
        AirtableClient.baseUrl = getString(R.string.airtable_base_url)
    }
}
