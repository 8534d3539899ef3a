/*
 * Drives the admin screen under Robolectric against an AirtableStub server, checking navigation,
 * the connected-mode switch, token handling and the text each sync button writes to the log. Each
 * test stores a token and points AirtableClient's shared baseUrl at the server before building the
 * activity. It then clicks a button and polls the main looper until the log leaves its
 * placeholder. Local rows are seeded through the application's LocalSyncService DAOs. Results are
 * checked in SQLite and in the server's tables and files.
 */
package com.example.appsalon

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.example.appsalon.data.AirtableClient
import com.example.appsalon.data.SessionManager
import com.example.appsalon.data.local.FournisseurEntity
import com.example.appsalon.data.local.LocalSyncService
import com.example.appsalon.data.local.ProduitEntity
import com.example.appsalon.stubs.AirtableStub
import com.google.android.material.switchmaterial.SwitchMaterial
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AdminFragmentTest {

    /**
     * A page size of 2 makes three products take two list requests, so imports go through the
     * offset loop.
     */
    private val stub = AirtableStub("key-salon", pageSize = 2)
    private val app get() = RuntimeEnvironment.getApplication() as AppSalonApplication
    /**
     * The same app-wide service the screen uses, so rows seeded here are the rows the sync reads.
     */
    private val sync get() = app.localSyncService

    /**
     * Frees the server's port after every test.
     */
    @After
    fun stopStub() = stub.stop()

    /**
     * Set after Application.onCreate has already written the resource URL, so the server's URL is
     * the one used.
     */
    private fun start(token: String = "key-salon"): MainActivity {
        SessionManager(app).token = token
        AirtableClient.baseUrl = stub.baseUrl
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * The sleep lets worker threads progress, then idle runs whatever they posted to the main
     * thread.
     */
    private fun idle() = Thread.sleep(10).also { shadowOf(Looper.getMainLooper()).idle() }

    private fun MainActivity.navHost() = supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment

    private fun MainActivity.log() = findViewById<TextView>(R.id.text_admin_log).text.toString()

    /** Clicks [button], then waits out the placeholder: the sync runs on other threads. */
    private fun MainActivity.sync(button: Int): String {
        findViewById<View>(button).performClick()
        // Up to 1000 rounds of about 10 ms; if the log never leaves "…", that text is returned and
        // the assertion fails.
        repeat(1000) { if (log() == "…") idle() }
        return log()
    }

    private fun fields(nom: String) = JSONObject().put("Nom", nom)

    @Test
    fun startShowsAdminScreen() {
        assertTrue(start().navHost().childFragmentManager.primaryNavigationFragment is AdminFragment)
    }

    @Test
    fun switchShowsStoredModeAndStoresEachToggle() {
        // Preferences start empty in each test, so the stored mode reads false.
        val switch = start().findViewById<SwitchMaterial>(R.id.switch_connected_mode)
        assertFalse(switch.isChecked)
        switch.performClick()
        assertEquals("Mode connecté : les appels API Airtable sont autorisés.", getTextOfLatestToast())

        // A second activity reads the stored mode, so a checked switch proves the first toggle was
        // saved.
        val again = start().findViewById<SwitchMaterial>(R.id.switch_connected_mode)
        assertTrue(again.isChecked)
        again.performClick()
        assertFalse(SessionManager(app).isConnectedModeEnabled)
        assertEquals("Mode local : uniquement la base SQLite (défaut).", getTextOfLatestToast())
    }

    @Test
    fun backPopsNavigationBackStack_leavingMidSyncCrashesNothing() {
        // Rethrows uncaught exceptions from any thread, so a crash from the abandoned sync fails
        // the test.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> throw e }
        with(start()) {
            findViewById<View>(R.id.button_sync_images).performClick()
            // Navigating to the admin screen again pushes a second copy onto the back stack, which
            // back must pop.
            navHost().navController.navigate(R.id.adminFragment)
            repeat(50) { idle() }
            findViewById<View>(R.id.button_sync_images).performClick()
            findViewById<View>(R.id.button_admin_back).performClick()
            repeat(50) { idle() }
            // The pushed copy was popped while its image sync could still be running.
            assertEquals(0, navHost().childFragmentManager.backStackEntryCount)
        }
        // No toast at all appeared during the run.
        assertNull(getTextOfLatestToast())
    }

    @Test
    fun blankTokenStartsNoSync_refusedTokenPutsAirtableMessageInLog() {
        // A token of spaces only counts as missing.
        val activity = start(token = "   ")
        activity.findViewById<View>(R.id.button_import_airtable).performClick()
        assertEquals("Token Airtable manquant — connectez-vous depuis l’écran de connexion.", getTextOfLatestToast())
        // The log stays empty because no sync started.
        assertEquals("", activity.log())

        SessionManager(app).token = "wrong"
        // The server answers 401 with Airtable's error body, and its message reaches the log
        // unchanged.
        assertEquals("Authentication required", activity.sync(R.id.button_import_airtable))
        assertEquals("Erreur synchro", getTextOfLatestToast())
    }

    @Test
    fun importFillsSqliteAndImageCache_keepsDirtyRowsAndLocalNameOfErrorName() {
        stub.files["c.png"] = byteArrayOf(1)
        // org.json parses unquoted keys and single quotes, so this text reads as a record with one
        // card attachment.
        val f1 = stub.add("Fournisseurs", JSONObject("{Nom: 'Beauté Pro', 'Carte de visite': [{url: '${stub.baseUrl}/files/c.png'}]}"))
        stub.add("Fournisseurs", fields("Coiff Distri"))
        stub.add("Produits", JSONObject("{Nom: 'Shampooing', 'Nom du fournisseur': ['$f1']}"))
        // Airtable's name is an error value, while the local row is named "Masque".
        val broken = stub.add("Produits", fields("#ERROR!"))
        // The local copy is dirty, so the Airtable record is skipped.
        val dirty = stub.add("Produits", fields("Gel Airtable"))
        // One record per reference table, so each reference count is 1.
        LocalSyncService.REFERENCE_TABLES.forEach { stub.add(it, fields(it)) }
        runBlocking {
            sync.prodDao.upsert(ProduitEntity(broken, broken, "Masque"))
            sync.prodDao.upsert(ProduitEntity(dirty, dirty, "Gel modifié", dirty = true))
        }

        // Three products with one dirty skip give 2 imported, the error-named one included. Only
        // the card has a remote URL, so 1 image is cached.
        assertEquals(
            """
            Import terminé.
            Fournisseurs importés: 2 (ignorés dirty: 0)
            Produits importés: 2 (ignorés dirty: 1)
            Produits au nom en erreur dans Airtable (nom local gardé): 1
            Réf. — INFO PAYS: 1, SALON: 1, TYPE PRODUIT: 1
            Réf. — EQUIPE: 1, PARAMETTRE: 1
            Images cache: 1 OK, 0 erreurs
            """.trimIndent() + "\n",
            start().sync(R.id.button_import_airtable),
        )
        val produits = runBlocking { sync.prodDao.getAll() }
        // "Gel modifié" survived as dirty and "Masque" replaced the error name.
        assertEquals(listOf("Gel modifié", "Masque", "Shampooing"), produits.map { it.nom }.sorted())
        assertEquals(f1, produits.single { it.nom == "Shampooing" }.fournisseurRecordId)
        // The image is cached under the supplier's row id.
        assertTrue(File(app.cacheDir, "images/$f1").exists())
    }

    @Test
    fun syncImagesCachesRemoteImagesAndCountsFailures() {
        stub.files["p.png"] = byteArrayOf(7)
        runBlocking {
            // gone.png is not among the served files, so its download fails with 404 and counts as
            // one error.
            sync.fourDao.upsert(FournisseurEntity("recF", carteVisiteUrl = "${stub.baseUrl}/files/gone.png"))
            sync.prodDao.upsert(ProduitEntity("recP", photoUrl = "${stub.baseUrl}/files/p.png"))
        }
        assertEquals("Images: 1 en cache, 1 erreurs.", start().sync(R.id.button_sync_images))
        assertArrayEquals(byteArrayOf(7), File(app.cacheDir, "images/recP").readBytes())
    }

    @Test
    fun exportCreatesAndUpdatesRecords_swapsIdsAndRelinksProducts_logsRefusedRecord() {
        val card = File(app.filesDir, "carte.jpg").apply { writeBytes(byteArrayOf(1)) }
        val photo = File(app.filesDir, "photo.jpg").apply { writeBytes(byteArrayOf(2)) }
        val known = stub.add("Fournisseurs", fields("Ancien nom"))
        runBlocking {
            // A new supplier with no Airtable id yet and a card waiting to upload.
            sync.fourDao.upsert(FournisseurEntity("local-f", nom = "Beauté Pro", pendingCarteVisiteLocalPath = card.path, hasPendingExport = true))
            // Linked by supplier name only, since that supplier has no Airtable id yet.
            sync.prodDao.upsert(ProduitEntity("local-p", nom = "Shampooing", nomDuFournisseur = "Beauté Pro", pendingPhotoLocalPath = photo.path, hasPendingExport = true))
            // Already in Airtable under known, renamed locally, so the export sends an update.
            sync.fourDao.upsert(FournisseurEntity(known, known, "Nouveau nom", hasPendingExport = true))
            // Its Airtable record does not exist, so the update fails with the server's NOT_FOUND
            // message.
            sync.prodDao.upsert(ProduitEntity("recGone", "recGone", "Gel", hasPendingExport = true))
        }

        // Two suppliers exported, one product exported, and the recGone update as the single
        // error.
        assertEquals(
            """
            Export terminé avec 1 erreur(s).
            Export fournisseurs: 2, produits: 1
            Nombre d’erreurs: 1

            Détail :
            • Produit «Gel» [recGone] : Could not find record recGone
            """.trimIndent() + "\n",
            start().sync(R.id.button_export_airtable),
        )
        assertEquals("Nouveau nom", stub.tables["Fournisseurs"]!![known]!!.getString("Nom"))
        val f = runBlocking { sync.fourDao.getAll() }.single { it.nom == "Beauté Pro" }
        val p = runBlocking { sync.prodDao.getAll() }.single { it.nom == "Shampooing" }
        // After export, each row's id equals its Airtable id, and the product points at the
        // supplier's new id.
        assertEquals(listOf(f.id, p.id, f.id), listOf(f.airtableRecordId, p.airtableRecordId, p.fournisseurRecordId))
        // In Airtable the product's supplier link holds the supplier's Airtable id, not its name.
        assertEquals(f.id, stub.tables["Produits"]!![p.id]!!.getJSONArray("Nom du fournisseur")[0])
        // The last segment of each stored URL is the server's file key, and the uploaded bytes
        // match the local files.
        assertArrayEquals(byteArrayOf(1), stub.files[f.carteVisiteUrl.substringAfterLast("/")])
        assertArrayEquals(byteArrayOf(2), stub.files[p.photoUrl.substringAfterLast("/")])
    }
}
