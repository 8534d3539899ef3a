package com.example.appsalon.data.local

/** What a sync did, as the screen reads it. */
class SyncReport(
    val message: String,
    val importedFournisseurs: Int = 0,
    val skippedFournisseursDirty: Int = 0,
    val importedProduits: Int = 0,
    val skippedProduitsDirty: Int = 0,
    val produitsImportDetail: String? = null,
    val importedInfoPays: Int = 0,
    val importedSalons: Int = 0,
    val importedTypeProduit: Int = 0,
    val importedEquipe: Int = 0,
    val importedParametre: Int = 0,
    val imagesCached: Int = 0,
    val imageCacheErrors: Int = 0,
    val exportedFournisseurs: Int = 0,
    val exportedProduits: Int = 0,
    val exportErrors: Int = 0,
    val exportErrorDetails: List<String> = emptyList(),
)
