/*
 * Checks how LanguageResolver normalises language codes against its asset lists. Input lists start
 * with auto and output lists do not, and codes that are missing or unknown fall back to auto for
 * input and en for output.
 */
package language

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LanguageResolverTest {
    private val resolver = LanguageResolver(RuntimeEnvironment.getApplication())

    @Test
    fun assetListsAutoFirstForInputOnly() {
        assertEquals(listOf("auto", "km", "en"), resolver.inputLanguages().map { it.code }.take(3))
        assertEquals(listOf("km", "en", "zh"), resolver.outputLanguages().map { it.code }.take(3))
        assertEquals("Auto", resolver.resolveDisplayName(resolver.resolveInput(null)))
        assertEquals("English (en)", resolver.resolveDisplayName(resolver.resolveOutput(null)))
    }

    @Test
    fun resolvesExactThenAliasThenRegionStrippedElseDefault() {
        // Codes are trimmed and lowercased, he maps to iw by alias, and region and script subtags
        // are stripped. auto is rejected for output and replaced by the output default en.
        assertEquals("km", resolver.resolveInput(" KM "))
        assertEquals("iw", resolver.resolveOutput("he"))
        assertEquals("zh", resolver.resolveOutput("zh-TW"))
        assertEquals("zh", resolver.resolveOutput("zh-Hant-TW"))
        assertEquals("fr", resolver.resolveInput("fr-CA"))
        assertEquals("auto", resolver.resolveInput("xx-YY"))
        assertEquals("en", resolver.resolveOutput("auto"))
        // findItem matches only exact codes, so a regional code gives null.
        assertEquals(null, resolver.findItem("zh-CN"))
    }
}
