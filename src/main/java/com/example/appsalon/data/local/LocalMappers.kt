/*
 * Converts rows to drafts for export and Airtable records to fresh rows for import; imported rows
 * get their record id as both keys, with every pending and dirty flag false.
 */
package com.example.appsalon.data.local

import com.example.appsalon.data.AirtableClient

object LocalMappers {

    fun fournisseurToDraft(e: FournisseurEntity) = AirtableClient.FournisseurDraft(e.nom)

    fun produitToDraft(p: ProduitEntity) = AirtableClient.ProduitDraft(p.nom, p.nomDuFournisseur)

    fun produitToUpdate(p: ProduitEntity) = produitToDraft(p)

    fun fournisseurFromAirtable(r: AirtableClient.Record) =
        FournisseurEntity(r.id, r.id, r.nom, r.attachmentUrl(AirtableClient.CARTE_VISITE))

    fun produitFromAirtable(r: AirtableClient.Record): ProduitEntity {
        // Keeps only the first linked supplier id, blank when the link field is missing.
        val fournisseurId = r.fields.optJSONArray(AirtableClient.LIEN_FOURNISSEUR)?.optString(0).orEmpty()
        return ProduitEntity(r.id, r.id, r.nom, fournisseurId, fournisseurId, r.attachmentUrl(AirtableClient.PHOTO))
    }
}
