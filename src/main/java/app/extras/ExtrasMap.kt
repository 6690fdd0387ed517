/*
 * Creates an Extras pre-filled by putting every entry of another Extras into its map.
 */
package app.extras

class ExtrasMap(initialExtras: Extras) : Extras() {

  constructor(): this(ExtrasDefaults.EMPTY)

  init {
    extras.putAll(initialExtras.extras)
  }

}
