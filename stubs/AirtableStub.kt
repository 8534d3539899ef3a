// Stand-in for Airtable's REST API, which can't be had here, on a free port of 127.0.0.1: tables in memory, paged lists,
// create, update, get, attachment upload served back, and a bearer-token check answering in Airtable's error shape.
package com.example.appsalon.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.Base64

class AirtableStub(private val token: String, private val pageSize: Int = 100) {

    /** table → record id → fields. */
    val tables = mutableMapOf<String, MutableMap<String, JSONObject>>()
    val files = mutableMapOf<String, ByteArray>()
    private var lastId = 0
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}/v0/appStub"

    init {
        server.createContext("/") { ex ->
            ex.use {
                val (code, body) = synchronized(this) { answer(it) }
                val bytes = body as? ByteArray ?: body.toString().toByteArray()
                it.sendResponseHeaders(code, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    fun add(table: String, fields: JSONObject) = "rec${++lastId}".also { tables.getOrPut(table) { linkedMapOf() }[it] = fields }

    private fun answer(ex: HttpExchange): Pair<Int, Any> {
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            return 401 to error("AUTHENTICATION_REQUIRED", "Authentication required")
        }
        // the path after /v0/appStub/: table[/recordId], or recordId/field/uploadAttachment
        val (table, id, upload) = ex.requestURI.path.split("/").drop(3) + listOf("", "")
        val body = JSONObject(String(ex.requestBody.readBytes()).ifEmpty { "{}" })
        // An unknown table is created empty here, so listing it succeeds, unlike Airtable, which
        // answers 404.
        val rows = tables.getOrPut(table) { linkedMapOf() }
        return when {
            table == "files" -> files[id]?.let { 200 to it } ?: (404 to error("NOT_FOUND", "No file $id"))
            upload == "uploadAttachment" -> {
                val fields = tables.values.firstNotNullOfOrNull { it[table] } ?: return 404 to error("NOT_FOUND", "No record $table")
                val name = "${++lastId}-${body.getString("filename")}"
                files[name] = Base64.getDecoder().decode(body.getString("file"))
                val attachments = fields.optJSONArray(id) ?: JSONArray().also { fields.put(id, it) }
                // Stored attachments carry only a url here, unlike Airtable, which also returns an
                // id, filename, size and type.
                attachments.put(JSONObject().put("url", "$baseUrl/files/$name"))
                200 to record(table, JSONObject().put(id, attachments))
            }
            ex.requestMethod == "POST" -> body.getJSONObject("fields").let { 200 to record(add(table, it), it) }
            id.isEmpty() -> {
                // Offsets here are row indexes parsed as integers, unlike Airtable, whose offset
                // is an opaque string to be sent back unchanged.
                val start = ex.requestURI.query?.substringAfter("offset=")?.toInt() ?: 0
                val page = JSONObject().put("records", JSONArray(rows.entries.drop(start).take(pageSize).map { record(it.key, it.value) }))
                200 to if (start + pageSize < rows.size) page.put("offset", "${start + pageSize}") else page
            }
            id !in rows -> 404 to error("NOT_FOUND", "Could not find record $id")
            else -> {
                val fields = rows.getValue(id)
                if (ex.requestMethod == "PATCH") body.getJSONObject("fields").let { f -> f.keys().forEach { fields.put(it, f.get(it)) } }
                200 to record(id, fields)
            }
        }
    }

    private fun record(id: String, fields: JSONObject) = JSONObject().put("id", id).put("fields", fields)

    private fun error(type: String, message: String) = JSONObject().put("error", JSONObject().put("type", type).put("message", message))
}
