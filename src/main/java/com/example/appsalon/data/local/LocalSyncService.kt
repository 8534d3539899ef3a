/*
 * Pulls Airtable into SQLite and downloads attachment images into a cache folder, and gives the
 * export code upload and relinking helpers. importFromAirtable runs suppliers, then products, then
 * the five reference tables, then images, so the image pass sees the URLs just imported. Each step
 * yields counts that end in a SyncReport.
 */
package com.example.appsalon.data.local

import com.example.appsalon.data.AirtableClient
import java.io.File

/** Airtable ↔ SQLite sync (export: LocalSyncServiceExportToAirtable.kt); images cached in [imageDir] by row id. */
class LocalSyncService(db: LocalDatabase, private val imageDir: File) {

    val fourDao = db.fournisseurDao()
    val prodDao = db.produitDao()
    private val refDao = db.referenceDao()

    /**
     * A failed list throws and stops the import; rows already upserted stay.
     */
    suspend fun importFromAirtable(token: String): SyncReport {
        val client = AirtableClient(token)
        val fournisseurs = client.list(AirtableClient.FOURNISSEURS)
        var skippedF = 0
        for (r in fournisseurs) {
            // A non-dirty local row is overwritten in full, so its pending paths and export flags
            // are reset to the mapper's defaults.
            if (fourDao.getById(r.id)?.dirty == true) skippedF++ else fourDao.upsert(LocalMappers.fournisseurFromAirtable(r))
        }
        val produits = client.list(AirtableClient.PRODUITS)
        var skippedP = 0
        var nomErrors = 0
        for (r in produits) {
            val local = prodDao.getById(r.id)
            val row = LocalMappers.produitFromAirtable(r)
            when {
                // Dirty is checked first, so a dirty product whose Airtable name is an error
                // counts as skipped, not as a name error.
                local?.dirty == true -> skippedP++
                isAirtableNomError(row.nom.trim()) -> prodDao.upsert(row.copy(nom = local?.nom.orEmpty())).also { nomErrors++ }
                else -> prodDao.upsert(row)
            }
        }
        // Counts follow REFERENCE_TABLES order, which the refs[0]..refs[4] positions in the report
        // rely on.
        val refs = REFERENCE_TABLES.map { table ->
            client.list(table).map { ReferenceEntity(table, it.id, it.fields.toString()) }.also { refDao.upsert(it) }.size
        }
        val (cached, errors) = cacheImages(client)
        return SyncReport(
            "Import terminé.",
            fournisseurs.size - skippedF, skippedF,
            produits.size - skippedP, skippedP,
            if (nomErrors > 0) "Produits au nom en erreur dans Airtable (nom local gardé): $nomErrors" else null,
            refs[0], refs[1], refs[2], refs[3], refs[4],
            cached, errors,
        )
    }

    suspend fun syncImagesOnly(token: String): SyncReport {
        val (cached, errors) = cacheImages(AirtableClient(token))
        return SyncReport("Images synchronisées.", imagesCached = cached, imageCacheErrors = errors)
    }

    /** Cached and failed remote images. */
    private suspend fun cacheImages(client: AirtableClient): Pair<Int, Int> {
        // Keyed by row id, so if a supplier and a product share an id the product's URL wins; each
        // file is named by that id and overwritten on each download.
        val urls = fourDao.getAll().associate { it.id to it.carteVisiteUrl } + prodDao.getAll().associate { it.id to it.photoUrl }
        val remote = urls.filterValues { it.isNotBlank() }
        imageDir.mkdirs()
        // A throwing download counts as a failure. For example, two URLs with one missing give 1
        // to 1; blank URLs count as neither.
        val cached = remote.count { (id, url) -> runCatching { client.download(url, File(imageDir, id)) }.getOrDefault(false) }
        return cached to remote.size - cached
    }

    suspend fun uploadPendingCarteVisite(client: AirtableClient, recordId: String, path: String) =
        client.uploadAttachment(recordId, AirtableClient.CARTE_VISITE, File(path))

    suspend fun uploadPendingProduitPhoto(client: AirtableClient, recordId: String, path: String) =
        client.uploadAttachment(recordId, AirtableClient.PHOTO, File(path))

    /** Points the products that name the supplier at its row, now keyed by its Airtable id. */
    suspend fun propagateFournisseurAirtableIdToProduits(fournisseur: FournisseurEntity) =
        prodDao.relinkFournisseur(fournisseur.nom, fournisseur.id)

    /** The Airtable id of the product's supplier, blank when it has none. */
    suspend fun resolveProduitFournisseurAirtableId(p: ProduitEntity) =
        fourDao.getById(p.fournisseurRecordId)?.airtableRecordId.orEmpty()

    /** An Airtable error value, such as #ERROR!, in place of a name. */
    fun isAirtableNomError(nom: String) = nom.contains("#ERROR")

    companion object {
        // Names must match Airtable's tables exactly, and their order fixes which report field
        // each count lands in.
        val REFERENCE_TABLES = listOf("INFO PAYS", "SALON", "TYPE PRODUIT", "EQUIPE", "PARAMETTRE")
    }
}
