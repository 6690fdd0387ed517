/*
 * Holds a network quality together with its text label as one value.
 */
package network

import app.session.NetworkQuality

data class NetworkSnapshot(
    val quality: NetworkQuality,
    val label: String,
)
