/*
 * Defines the selectable UI languages with their stored ids and tags, and applies a chosen locale
 * to a Configuration.
 */
package app.storage

import android.content.res.Configuration
import java.util.Locale
import xyz.bridevel.ime.R

/**
 * The app's UI language, stored under "app_locale" by [id]. SYSTEM has an empty tag, which makes
 * AppCompat follow the system languages.
 */
enum class AppLocale(val id: String, val languageTag: String, val labelRes: Int) {
    SYSTEM("system", "", R.string.app_locale_system),
    ZH_CN("zh-CN", "zh-CN", R.string.app_locale_zh_cn),
    EN("en", "en", R.string.app_locale_en);

    companion object {
        /**
         * An unknown or null id, such as a missing preference, falls back to SYSTEM; for example
         * "fr" gives SYSTEM.
         */
        fun fromId(id: String?): AppLocale = entries.firstOrNull { it.id == id } ?: SYSTEM
    }
}

/** Puts [locale] in [config]; SYSTEM's empty tag leaves the system's locale there. */
fun applyAppLocale(config: Configuration, locale: Locale) {
    if (locale.language.isNotEmpty()) {
        config.setLocale(locale)
    }
}
