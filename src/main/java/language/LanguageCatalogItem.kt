/*
 * Kotlinx-serializable models for a language catalog: each item marks one language as usable for
 * input, output or both, and the catalog adds default codes and a code list. Decoding requires
 * only code and display_name_en per item.
 */
package language

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Language seed ─────────────────────────────────────────────────────────────

@Serializable
data class LanguageCatalogItem(
    val code: String,
    @SerialName("display_name_en")     val displayNameEn:     String,
    @SerialName("display_name_native") val displayNameNative: String  = "",
    @SerialName("input_supported")     val inputSupported:    Boolean = true,
    @SerialName("output_supported")    val outputSupported:   Boolean = true,
    @SerialName("sort_order")          val sortOrder:         Int     = 0,
)

/**
 * Absent keys decode to the default codes auto and en and to empty lists.
 */
@Serializable
data class LanguageCatalog(
    @SerialName("input_default")  val inputDefault:  String                  = "auto",
    @SerialName("output_default") val outputDefault: String                  = "en",
    @SerialName("language_codes") val languageCodes: List<String>            = emptyList(),
    val items:          List<LanguageCatalogItem> = emptyList(),
)
