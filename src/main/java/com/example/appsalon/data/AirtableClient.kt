/*
 * Wraps Airtable's REST API around one OkHttp client held in the companion. Public calls build
 * JSON bodies and go through json() and request() on the IO dispatcher. They come back as pairs of
 * a result, or null, and Airtable's error message. Every URL starts from the companion's baseUrl,
 * which must be set before any call. The constructor's token goes into each request's bearer
 * header.
 */
package com.example.appsalon.data

import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.URLConnection

/** Airtable's REST API for the base at [baseUrl]: records with `id` and `fields`, as JSON. */
class AirtableClient(private val token: String) {

    data class FournisseurDraft(val nom: String)

    data class ProduitDraft(val nom: String, val nomDuFournisseur: String)

    class Record(val id: String, val fields: JSONObject) {
        /**
         * Blank when the record has no Nom field, since optString gives an empty string for a
         * missing key.
         */
        val nom: String get() = fields.optString(NOM)

        /** The URL of the last attachment in [field], blank when there is none. */
        fun attachmentUrl(field: String) = fields.optJSONArray(field)?.let { it.optJSONObject(it.length() - 1)?.optString("url") }.orEmpty()
    }

    /**
     * Gives the new record's id, or null, paired with Airtable's error message when the request
     * failed.
     */
    suspend fun createFournisseur(draft: FournisseurDraft) = create(FOURNISSEURS, JSONObject().put(NOM, draft.nom))

    /**
     * Keeps only whether the PATCH succeeded and drops the error message, unlike updateProduit,
     * which returns both.
     */
    suspend fun updateFournisseur(id: String, draft: FournisseurDraft) = update("$FOURNISSEURS/$id", JSONObject().put(NOM, draft.nom)).first

    suspend fun createProduit(draft: ProduitDraft) = create(PRODUITS, fields(draft))

    suspend fun updateProduit(id: String, draft: ProduitDraft) = update("$PRODUITS/$id", fields(draft))

    /**
     * Null when the request fails, and the error message is discarded here.
     */
    suspend fun getProduitById(id: String) = json("GET", "$baseUrl/$PRODUITS/$id").first?.let(::record)

    /**
     * A failing page throws IOException carrying Airtable's message, so a partial list is never
     * returned and rows already read are dropped.
     */
    suspend fun list(table: String): List<Record> {
        val records = mutableListOf<Record>()
        var offset = ""
        do {
            val (page, err) = json("GET", "$baseUrl/$table" + if (offset.isEmpty()) "" else "?offset=$offset")
            val rows = page?.getJSONArray("records") ?: throw IOException(err)
            for (i in 0 until rows.length()) records += record(rows.getJSONObject(i))
            // Each page's offset is sent back unchanged, and a page without one ends the loop
            // because optString then gives blank.
            offset = page.optString("offset")
        } while (offset.isNotEmpty())
        return records
    }

    /** The uploaded file's URL, blank when none came back, or null when refused. */
    suspend fun uploadAttachment(recordId: String, field: String, file: File) = withContext(Dispatchers.IO) {
        // The whole file is read into memory and sent as one-line Base64. For example, carte.jpg
        // goes as image/jpeg.
        val body = JSONObject().put("filename", file.name).put("file", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
            .put("contentType", URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
        // Airtable takes uploads on its content host.
        json("POST", "${baseUrl.replace("//api.", "//content.")}/$recordId/$field/uploadAttachment", body)
            .first?.let { Record(recordId, it.getJSONObject("fields")).attachmentUrl(field) }
    }

    /**
     * True only when the GET succeeded and the bytes were written; a network failure throws
     * instead.
     */
    suspend fun download(url: String, to: File) = withContext(Dispatchers.IO) {
        request("GET", url, null).first?.also { to.writeBytes(it) } != null
    }

    private suspend fun create(table: String, fields: JSONObject) =
        json("POST", "$baseUrl/$table", JSONObject().put("fields", fields)).let { (r, err) -> r?.getString("id") to err }

    private suspend fun update(path: String, fields: JSONObject) =
        json("PATCH", "$baseUrl/$path", JSONObject().put("fields", fields)).let { (r, err) -> (r != null) to err }

    /**
     * A blank supplier name gives an empty link array, so the update clears the product's supplier
     * link.
     */
    private fun fields(draft: ProduitDraft) = JSONObject().put(NOM, draft.nom)
        .put(LIEN_FOURNISSEUR, JSONArray(listOf(draft.nomDuFournisseur).filter { it.isNotBlank() }))

    private fun record(json: JSONObject) = Record(json.getString("id"), json.getJSONObject("fields"))

    private suspend fun json(method: String, url: String, body: JSONObject? = null) =
        request(method, url, body).let { (bytes, err) -> bytes?.let { JSONObject(String(it)) } to err }

    /** The body, or null and the message of Airtable's error body. */
    private suspend fun request(method: String, url: String, body: JSONObject?) = withContext(Dispatchers.IO) {
        val json = body?.toString()?.toRequestBody("application/json".toMediaType())
        val call = Request.Builder().url(url).header("Authorization", "Bearer $token").method(method, json).build()
        http.newCall(call).execute().use { r ->
            val bytes = r.body!!.bytes()
            if (r.isSuccessful) bytes to null
            else null to (JSONObject(String(bytes)).optJSONObject("error")?.optString("message") ?: "HTTP ${r.code}")
        }
    }

    companion object {
        /** From the app's setting airtable_base_url. */
        var baseUrl = ""
        const val FOURNISSEURS = "Fournisseurs"
        const val PRODUITS = "Produits"
        const val NOM = "Nom"
        const val CARTE_VISITE = "Carte de visite"
        const val PHOTO = "Photo"
        const val LIEN_FOURNISSEUR = "Nom du fournisseur"
        /**
         * One client shared by every AirtableClient instance, so its connection pool is reused
         * across calls.
         */
        private val http = OkHttpClient()
    }
}
