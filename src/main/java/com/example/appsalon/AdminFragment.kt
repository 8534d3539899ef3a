/*
 * Runs an admin screen that stores a connected-mode flag and starts an Airtable import, export or
 * image-only sync through the application's localSyncService. Each of the three sync buttons hands
 * a suspend block to runSync. runSync reads the session token, stops early when it is blank, shows
 * a placeholder, then runs the block in lifecycleScope and writes the returned text into the log
 * view. The binding exists only between onCreateView and onDestroyView, so the coroutine reaches
 * views through the nullable _binding.
 */
package com.example.appsalon

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.example.appsalon.data.SessionManager
import com.example.appsalon.data.local.exportToAirtable
import com.example.appsalon.databinding.FragmentAdminBinding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Admin — synchronisation Airtable ↔ SQLite.
 */
class AdminFragment : Fragment() {

    private var _binding: FragmentAdminBinding? = null
    /**
     * Throws if read after onDestroyView has cleared _binding, so only code that runs while the
     * view exists may use it.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentAdminBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws ClassCastException unless the application class is AppSalonApplication.
        val app = requireContext().applicationContext as AppSalonApplication
        val session = SessionManager(requireContext())

        // The stored value is applied before the listener is attached, so restoring it does not
        // write it back or show a toast.
        binding.switchConnectedMode.isChecked = session.isConnectedModeEnabled
        binding.switchConnectedMode.setOnCheckedChangeListener { _, checked ->
            session.isConnectedModeEnabled = checked
            val msg = if (checked) {
                "Mode connecté : les appels API Airtable sont autorisés."
            } else {
                "Mode local : uniquement la base SQLite (défaut)."
            }
            Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
        }

        binding.buttonAdminBack.setOnClickListener {
            findNavController().popBackStack()
        }

        binding.buttonImportAirtable.setOnClickListener {
            // The lambda runs inside the coroutine, and the string it builds becomes the log text.
            runSync { token ->
                val r = app.localSyncService.importFromAirtable(token)
                buildString {
                    appendLine(r.message)
                    appendLine("Fournisseurs importés: ${r.importedFournisseurs} (ignorés dirty: ${r.skippedFournisseursDirty})")
                    appendLine("Produits importés: ${r.importedProduits} (ignorés dirty: ${r.skippedProduitsDirty})")
                    // The detail line is added only when the import result carries one.
                    r.produitsImportDetail?.let { appendLine(it) }
                    appendLine(
                        "Réf. — INFO PAYS: ${r.importedInfoPays}, SALON: ${r.importedSalons}, TYPE PRODUIT: ${r.importedTypeProduit}"
                    )
                    appendLine("Réf. — EQUIPE: ${r.importedEquipe}, PARAMETTRE: ${r.importedParametre}")
                    appendLine("Images cache: ${r.imagesCached} OK, ${r.imageCacheErrors} erreurs")
                }
            }
        }
        binding.buttonExportAirtable.setOnClickListener {
            runSync { token ->
                val r = app.localSyncService.exportToAirtable(token)
                buildString {
                    appendLine(r.message)
                    appendLine("Export fournisseurs: ${r.exportedFournisseurs}, produits: ${r.exportedProduits}")
                    // The error count appears only when it is positive, and the detail section
                    // appears only for a non-empty list, with one bullet per entry.
                    if (r.exportErrors > 0) {
                        appendLine("Nombre d’erreurs: ${r.exportErrors}")
                    }
                    if (r.exportErrorDetails.isNotEmpty()) {
                        appendLine()
                        appendLine("Détail :")
                        r.exportErrorDetails.forEach { appendLine("• $it") }
                    }
                }
            }
        }
        binding.buttonSyncImages.setOnClickListener {
            runSync { token ->
                val r = app.localSyncService.syncImagesOnly(token)
                "Images: ${r.imagesCached} en cache, ${r.imageCacheErrors} erreurs."
            }
        }
    }

    private fun runSync(block: suspend (token: String) -> String) {
        // The token is read fresh on each click and trimmed, so a whitespace-only token counts as
        // missing.
        val token = SessionManager(requireContext()).token.trim()
        if (token.isBlank()) {
            Toast.makeText(
                requireContext(),
                "Token Airtable manquant — connectez-vous depuis l’écran de connexion.",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        // The placeholder marks that work has started until the result or the error text replaces
        // it.
        binding.textAdminLog.text = "…"
        // Any exception but cancellation lands in the catch; its message, or toString() when the
        // message is null, replaces the placeholder in the log while the view exists.
        lifecycleScope.launch {
            try {
                val text = block(token)
                // If the view is destroyed before the block returns, the result is silently
                // dropped.
                _binding?.textAdminLog?.text = text
            } catch (e: Exception) {
                // Rethrowing lets lifecycle cancellation end the coroutine instead of being
                // reported as a sync error.
                if (e is CancellationException) throw e
                _binding?.textAdminLog?.text = e.message ?: e.toString()
                Toast.makeText(requireContext(), "Erreur synchro", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding releases view references; any later binding access throws.
        _binding = null
    }
}
