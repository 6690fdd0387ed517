/*
 * Wraps an ArrayHolder's array or a Sequence and builds a fresh iterator on each iterator() call:
 * the array yields IndexedValue pairs through CompositeIterator, and the sequence is handed to
 * SequenceIterator.
 */
package app.common

class IndexingIterable : Iterable<Any?> {
  private val mode: Int

  private val source: Any

  constructor(source: ArrayHolder) {
    mode = 0
    this.source = source
  }

  constructor(source: Sequence<Any?>) {
    mode = 1
    this.source = source
  }

  override fun iterator(): Iterator<Any?> {
    when (mode) {
      0 -> {
        val source: Iterator<Any?> = (this.source as ArrayHolder).array.iterator()
        return CompositeIterator(source)
      }
      else -> {
        val source = this.source as Sequence<*>
        return SequenceIterator(source)
      }
    }
  }

}
