/*
 * Pushes locally pending suppliers and then products to Airtable, and reports counts and
 * per-record error messages in a SyncReport. Each record is handled inside its own try block, so
 * one failure only adds an error and the loop moves on. Records that already carry an
 * airtableRecordId are updated. Records without one are created, then deleted locally and re-saved
 * under the new Airtable id. Suppliers run first, and each new supplier id goes to
 * propagateFournisseurAirtableIdToProduits before the product loop reads its pending rows.
 */
package com.example.appsalon.data.local

import com.example.appsalon.data.AirtableClient

suspend fun LocalSyncService.exportToAirtable(token: String): SyncReport {
    val client = AirtableClient(token)
    // err, expF and expP count failures and successes. Every err++ is paired with one errorLog
    // entry, so errorLog.size always equals err at the end.
    var err = 0
    var expF = 0
    var expP = 0
    val errorLog = mutableListOf<String>()

    fourDao.getPendingExport().forEach { e ->
        try {
            val recId = e.airtableRecordId
            if (recId != null) {
                val pendingCard = e.pendingCarteVisiteLocalPath
                if (!pendingCard.isNullOrBlank()) {
                    // A non-null result counts as success, and the field update below is skipped
                    // for this supplier. A null result falls through to the normal field update.
                    val updated = uploadPendingCarteVisite(client, recId, pendingCard)
                    if (updated != null) {
                        // A blank returned URL keeps the existing card URL. For example, "" leaves
                        // carteVisiteUrl unchanged.
                        val cardUrl = updated.ifBlank { e.carteVisiteUrl }
                        fourDao.upsert(
                            e.copy(
                                carteVisiteUrl = cardUrl,
                                pendingCarteVisiteLocalPath = "",
                                hasPendingExport = false,
                                hasMediaCarteExport = true,
                                dirty = false
                            )
                        )
                        // return@forEach acts as a continue, so this supplier is not also sent
                        // through updateFournisseur.
                        expF++
                        return@forEach
                    }
                }
                val draft = LocalMappers.fournisseurToDraft(e)
                // updateFournisseur returns only a Boolean, so a refusal is logged with a fixed
                // message and no server detail.
                if (client.updateFournisseur(recId, draft)) {
                    fourDao.upsert(e.copy(hasPendingExport = false, hasMediaCarteExport = true, dirty = false))
                    expF++
                } else {
                    err++
                    errorLog.add("Fournisseur «${e.nom}» [${e.id}] : mise à jour Airtable refusée (vérifiez les champs / token).")
                }
            } else {
                val draft = LocalMappers.fournisseurToDraft(e)
                // A null or blank newId counts as a failure. errMsg is then logged, or "erreur
                // inconnue" when it is null.
                val (newId, errMsg) = client.createFournisseur(draft)
                if (!newId.isNullOrBlank()) {
                    val oldId = e.id
                    // id is replaced by newId so that the local key matches the Airtable record
                    // id.
                    var merged = e.copy(airtableRecordId = newId, id = newId, dirty = false)
                    val pendingCard = e.pendingCarteVisiteLocalPath
                    if (!pendingCard.isNullOrBlank()) {
                        val updated = uploadPendingCarteVisite(client, newId, pendingCard)
                        merged = if (updated != null) {
                            val cardUrl = updated.ifBlank { merged.carteVisiteUrl }
                            merged.copy(
                                carteVisiteUrl = cardUrl,
                                pendingCarteVisiteLocalPath = "",
                                hasPendingExport = false,
                                hasMediaCarteExport = true
                            )
                        } else {
                            // The record was created but the card upload failed, so
                            // hasPendingExport stays true. Because airtableRecordId is now set, a
                            // later export of this row takes the update branch.
                            merged.copy(hasPendingExport = true, hasMediaCarteExport = false)
                        }
                    } else {
                        merged = merged.copy(hasPendingExport = false, hasMediaCarteExport = true)
                    }
                    // L'entrée locale est remplacée par celle indexée sur l'id Airtable
                    fourDao.deleteById(oldId)
                    // Deleting before upserting keeps the merged row even if oldId equals newId.
                    // The reverse order would remove the row just saved.
                    fourDao.upsert(merged)
                    // This runs before the product loop, which resolves supplier ids through
                    // resolveProduitFournisseurAirtableId.
                    propagateFournisseurAirtableIdToProduits(merged)
                    expF++
                } else {
                    err++
                    errorLog.add("Fournisseur «${e.nom}» [${e.id}] : création refusée — ${errMsg ?: "erreur inconnue"}")
                }
            }
        } catch (ex: Exception) {
            err++
            errorLog.add("Fournisseur «${e.nom}» [${e.id}] : ${ex.message ?: ex.javaClass.simpleName}")
        }
    }

    // Products follow the same update, create and media flow as suppliers. In addition, the
    // supplier link is resolved, and names are re-read after creation.
    prodDao.getPendingExport().forEach { p ->
        try {
            val recId = p.airtableRecordId
            if (recId != null) {
                val pendingPhoto = p.pendingPhotoLocalPath
                if (!pendingPhoto.isNullOrBlank()) {
                    val updated = uploadPendingProduitPhoto(client, recId, pendingPhoto)
                    if (updated != null) {
                        val photoUrl = updated.ifBlank { p.photoUrl }
                        prodDao.upsert(
                            p.copy(
                                photoUrl = photoUrl,
                                pendingPhotoLocalPath = "",
                                hasPendingExport = false,
                                hasMediaPhotoExport = true,
                                dirty = false
                            )
                        )
                        expP++
                        return@forEach
                    }
                }
                // The mapped update has its supplier link replaced by the resolved Airtable id.
                val upd = LocalMappers.produitToUpdate(p).copy(nomDuFournisseur = resolveProduitFournisseurAirtableId(p))
                // Unlike updateFournisseur, this call returns a message, which goes into the log
                // when the update is refused.
                val (ok, errMsg) = client.updateProduit(recId, upd)
                if (ok) {
                    prodDao.upsert(p.copy(hasPendingExport = false, hasMediaPhotoExport = true, dirty = false))
                    expP++
                } else {
                    err++
                    errorLog.add("Produit «${p.nom}» [${p.id}] : ${errMsg ?: "mise à jour Airtable refusée."}")
                }
            } else {
                val fid = resolveProduitFournisseurAirtableId(p)
                val draft = LocalMappers.produitToDraft(p).copy(nomDuFournisseur = fid)
                val (newId, errMsg) = client.createProduit(draft)
                if (!newId.isNullOrBlank()) {
                    val oldId = p.id
                    // nomDuFournisseur stores the resolved id, or falls back to
                    // fournisseurRecordId when the resolved id is blank.
                    var merged = p.copy(
                        airtableRecordId = newId,
                        id = newId,
                        nomDuFournisseur = fid.ifBlank { p.fournisseurRecordId },
                        dirty = false
                    )
                    val pendingPhoto = p.pendingPhotoLocalPath
                    if (!pendingPhoto.isNullOrBlank()) {
                        val updated = uploadPendingProduitPhoto(client, newId, pendingPhoto)
                        merged = if (updated != null) {
                            val photoUrl = updated.ifBlank { merged.photoUrl }
                            merged.copy(
                                photoUrl = photoUrl,
                                pendingPhotoLocalPath = "",
                                hasPendingExport = false,
                                hasMediaPhotoExport = true
                            )
                        } else {
                            // The photo upload failed after creation, so the product stays pending
                            // for export with hasMediaPhotoExport false.
                            merged.copy(hasPendingExport = true, hasMediaPhotoExport = false)
                        }
                    } else {
                        merged = merged.copy(hasPendingExport = false, hasMediaPhotoExport = true)
                    }
                    // The created product is read back so that the name stored in Airtable
                    // replaces the local one. A null fetch keeps the local name.
                    val fresh = client.getProduitById(newId)
                    if (fresh != null) {
                        val s = fresh.nom.trim()
                        // A fetched " Shampoo " becomes "Shampoo". A blank value, or one that
                        // isAirtableNomError flags, keeps merged.nom.
                        val nomFinal = if (isAirtableNomError(s) || s.isBlank()) {
                            merged.nom
                        } else {
                            s
                        }
                        merged = merged.copy(nom = nomFinal)
                    }
                    // L'entrée locale est remplacée par celle indexée sur l'id Airtable
                    prodDao.deleteById(oldId)
                    // Same delete-then-upsert order as for suppliers, so the row survives when the
                    // two ids match.
                    prodDao.upsert(merged)
                    expP++
                } else {
                    err++
                    errorLog.add("Produit «${p.nom}» [${p.id}] : création refusée — ${errMsg ?: "erreur inconnue"}")
                }
            }
        } catch (ex: Exception) {
            err++
            errorLog.add("Produit «${p.nom}» [${p.id}] : ${ex.message ?: ex.javaClass.simpleName}")
        }
    }

    val summary = buildString {
        // The error count in the summary comes from errorLog.size, which matches exportErrors.
        if (errorLog.isEmpty()) append("Export terminé.")
        else append("Export terminé avec ${errorLog.size} erreur(s).")
    }
    // exportErrorDetails is a copy of the log, so later changes to errorLog do not alter the
    // report.
    return SyncReport(
        message = summary,
        exportErrors = err,
        exportedFournisseurs = expF,
        exportedProduits = expP,
        exportErrorDetails = errorLog.toList()
    )
}
