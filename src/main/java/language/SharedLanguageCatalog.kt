/*
 * Declares a serialisable language catalog with snake_case field names; every field has a default,
 * so missing keys decode to "auto" languages, the auto/km/en quick picks, and no languages.
 */
package language

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("xyz.bridevel.ime.language.SharedLanguageCatalog")
data class SharedLanguageCatalog(
    @SerialName("default_input_language")
    val defaultInputLanguage: String = "auto",
    @SerialName("default_output_language")
    val defaultOutputLanguage: String = "auto",
    @SerialName("language_quick_picks")
    val languageQuickPicks: List<String> = listOf("auto", "km", "en"),
    @SerialName("languages")
    val languages: List<LanguageCatalogItem> = emptyList()
)
