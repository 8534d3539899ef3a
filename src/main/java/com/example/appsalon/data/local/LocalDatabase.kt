/*
 * Defines the Room schema for the local copy of Airtable. Suppliers and products carry flags for
 * pending export, pending media and local edits. Reference records are kept as raw JSON per table.
 * Each DAO is a thin set of suspend queries that LocalDatabase hands out.
 */
package com.example.appsalon.data.local

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.Upsert

/** A supplier, keyed by its Airtable id once exported; a [dirty] row has local changes that an import keeps. */
@Entity(tableName = "fournisseurs")
data class FournisseurEntity(
    @PrimaryKey val id: String,
    val airtableRecordId: String? = null,
    val nom: String = "",
    val carteVisiteUrl: String = "",
    val pendingCarteVisiteLocalPath: String? = null,
    val hasPendingExport: Boolean = false,
    val hasMediaCarteExport: Boolean = false,
    val dirty: Boolean = false,
)

/**
 * A product. [fournisseurRecordId] is the id of its supplier's row; [nomDuFournisseur] is Airtable's
 * "Nom du fournisseur": the supplier's name until that supplier is in Airtable, then its Airtable id.
 */
@Entity(tableName = "produits")
data class ProduitEntity(
    @PrimaryKey val id: String,
    val airtableRecordId: String? = null,
    val nom: String = "",
    val fournisseurRecordId: String = "",
    val nomDuFournisseur: String = "",
    val photoUrl: String = "",
    val pendingPhotoLocalPath: String? = null,
    val hasPendingExport: Boolean = false,
    val hasMediaPhotoExport: Boolean = false,
    val dirty: Boolean = false,
)

/** A record of a reference table, with its Airtable fields as JSON. */
@Entity(tableName = "reference", primaryKeys = ["tableName", "id"])
data class ReferenceEntity(val tableName: String, val id: String, val fieldsJson: String)

/**
 * Rows are keyed by id, so upsert replaces a row with the same id in full, every column included.
 */
@Dao
interface FournisseurDao {
    @Query("SELECT * FROM fournisseurs")
    suspend fun getAll(): List<FournisseurEntity>

    /**
     * Only rows flagged for export, whether or not they already have an Airtable id.
     */
    @Query("SELECT * FROM fournisseurs WHERE hasPendingExport = 1")
    suspend fun getPendingExport(): List<FournisseurEntity>

    @Query("SELECT * FROM fournisseurs WHERE id = :id")
    suspend fun getById(id: String): FournisseurEntity?

    @Upsert
    suspend fun upsert(fournisseur: FournisseurEntity)

    /**
     * Deleting an id that is not there changes nothing.
     */
    @Query("DELETE FROM fournisseurs WHERE id = :id")
    suspend fun deleteById(id: String)
}

@Dao
interface ProduitDao {
    @Query("SELECT * FROM produits")
    suspend fun getAll(): List<ProduitEntity>

    @Query("SELECT * FROM produits WHERE hasPendingExport = 1")
    suspend fun getPendingExport(): List<ProduitEntity>

    @Query("SELECT * FROM produits WHERE id = :id")
    suspend fun getById(id: String): ProduitEntity?

    @Upsert
    suspend fun upsert(produit: ProduitEntity)

    @Query("DELETE FROM produits WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Matches on exact supplier name text and flags every match for export, even products already
     * exported. For example, supplier "Beauté Pro" saved as recX sets fournisseurRecordId to recX
     * on each product naming "Beauté Pro"; nomDuFournisseur itself is left as is.
     */
    @Query("UPDATE produits SET fournisseurRecordId = :fournisseurId, hasPendingExport = 1 WHERE nomDuFournisseur = :nom")
    suspend fun relinkFournisseur(nom: String, fournisseurId: String)
}

@Dao
interface ReferenceDao {
    /**
     * Replaces records with the same table and id; records gone from Airtable stay in this table.
     */
    @Upsert
    suspend fun upsert(records: List<ReferenceEntity>)
}

/**
 * Version 1 with no exported schema: changing any entity needs a new version and a migration
 * before Room will open the file.
 */
@Database(entities = [FournisseurEntity::class, ProduitEntity::class, ReferenceEntity::class], version = 1, exportSchema = false)
abstract class LocalDatabase : RoomDatabase() {
    abstract fun fournisseurDao(): FournisseurDao
    abstract fun produitDao(): ProduitDao
    abstract fun referenceDao(): ReferenceDao
}
