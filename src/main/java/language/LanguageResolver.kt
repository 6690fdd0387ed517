package language

import android.content.Context
import kotlinx.serialization.json.Json
import java.util.Locale

class LanguageResolver(context: Context) {

    companion object {
        // Common aliases → canonical seed code (lowercase keys).
        private val aliases: Map<String, String> = mapOf(
            "auto"  to "auto",
            "km-kh" to "km",      // Khmer regional variant
            "en-us" to "en",      // English regional variants
            "zh-cn" to "zh",      // Chinese (China) → base zh
            "zh-tw" to "zh",      // Chinese (Taiwan) → base zh
            "zh-hk" to "zh",      // Chinese (Hong Kong) → base zh
            "he"    to "iw",      // Hebrew ISO 639-1 alias
        )

        /** Human-readable label for a catalog item. */
        fun displayName(item: LanguageCatalogItem?): String {
            // A null item, as from an unmatched code, is shown as "Auto".
            if (item == null) return "Auto"
            val label = item.displayNameEn
            val code  = item.code
            // The auto entry shows its label alone; others read "label (code)".
            return if (code.equals("auto", ignoreCase = true)) label else "$label ($code)"
        }
    }

    private val json: Json = Json {
        // Unknown catalog fields are ignored, so extra JSON keys do not fail decoding.
        ignoreUnknownKeys = true
    }
    private val context = context.applicationContext
    @Volatile private var cachedCatalog: LanguageCatalog? = null

    // ── Public API ────────────────────────────────────────────────────────────

    fun loadCatalog(): LanguageCatalog {
        // Decoded once and cached; concurrent first calls may each decode the asset.
        return cachedCatalog ?: context.assets.open("live-language-catalog.json").bufferedReader().use { reader ->
            json.decodeFromString(LanguageCatalog.serializer(), reader.readText())
        }.also { cachedCatalog = it }
    }

    /**
     * Load input- and output-eligible languages from the catalog.
     * Each list is sorted by position in [language_codes], then by [sort_order],
     * then by [displayNameEn].
     */
    fun inputLanguages(): List<LanguageCatalogItem> =
        filterAvailable(loadCatalog().items.filter { it.inputSupported })

    fun outputLanguages(): List<LanguageCatalogItem> =
        filterAvailable(loadCatalog().items.filter { it.outputSupported })

    fun findItem(code: String?): LanguageCatalogItem? {
        val c = normalize(code)
        // Exact case-insensitive match only; aliases and regional stripping are not applied here.
        return loadCatalog().items.firstOrNull { it.code.equals(c, ignoreCase = true) }
    }

    fun resolveInput(raw: String?): String {
        val allowed = inputLanguages().map { it.code }.toSet()
        return matchSupported(raw, allowed, loadCatalog().inputDefault)
    }

    fun resolveOutput(raw: String?): String {
        val allowed = outputLanguages().map { it.code }.toSet()
        return matchSupported(raw, allowed, loadCatalog().outputDefault)
    }

    /** Returns a human-readable label for a language code. */
    fun resolveDisplayName(code: String?): String =
        displayName(findItem(matchSupported(code, loadCatalog().items.map { it.code }.toSet(), loadCatalog().outputDefault)))

    // ── Private helpers ───────────────────────────────────────────────────────

    private fun filterAvailable(items: List<LanguageCatalogItem>): List<LanguageCatalogItem> {
        // Codes absent from language_codes get Int.MAX_VALUE and sort last, then by sort_order and
        // English name.
        val allowed = loadCatalog().languageCodes.map { it.lowercase(Locale.US) }
        return items
            .sortedWith(
                compareBy(
                    { allowed.indexOf(it.code.lowercase(Locale.US)).let { i -> if (i < 0) Int.MAX_VALUE else i } },
                    { it.sortOrder },
                    { it.displayNameEn },
                ),
            )
    }

    /**
     * Maps client [raw] code to a supported code.
     * Resolution order:
     *   1. Exact case-insensitive match in [allowed] — returned in original casing.
     *   2. Alias map match — alias must resolve to an entry in [allowed].
     *   3. Return [defaultCode] when nothing matches.
     */
    private fun matchSupported(raw: String?, allowed: Set<String>, defaultCode: String): String {
        val allowedLower = allowed.map { it.lowercase(Locale.US) }.toSet()
        val normalized   = normalize(raw)
        // Null or whitespace-only input returns the default without consulting aliases.
        if (normalized.isBlank()) return defaultCode

        val directCandidates = linkedSetOf<String>()
        addNormalized(directCandidates, normalized)
        // Alias keys are lowercase, so "ZH-CN" still maps to "zh".
        addNormalized(directCandidates, aliases[normalized.lowercase(Locale.US)])

        // Progressive regional stripping: zh-CN → zh, pt-BR → pt.
        if (normalized.contains('-')) {
            // Example: "zh-Hant-TW" adds "zh-Hant", then "zh", each followed by its alias when one
            // exists.
            val parts = normalized.split('-').toMutableList()
            while (parts.size > 1) {
                parts.removeAt(parts.lastIndex)
                val value = parts.joinToString("-")
                addNormalized(directCandidates, value)
                addNormalized(directCandidates, aliases[value.lowercase(Locale.US)])
            }
        }

        // Candidates are tried in insertion order, full code before stripped prefixes, and the
        // allowed entry's own casing is returned, so "ZH" yields "zh".
        directCandidates.firstOrNull { it.lowercase(Locale.US) in allowedLower }?.let { return allowed.firstOrNull { c -> c.equals(it, ignoreCase = true) } ?: it }
        return defaultCode
    }

    private fun addNormalized(target: LinkedHashSet<String>, value: String?) {
        val normalized = normalize(value)
        if (normalized.isNotBlank()) target.add(normalized)
    }

    /**
     * Null becomes empty; surrounding whitespace is dropped, case is kept.
     */
    private fun normalize(raw: String?): String = raw?.trim().orEmpty()
}
