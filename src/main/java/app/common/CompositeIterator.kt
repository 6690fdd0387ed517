/*
 * Adapts an iterator in one of two ways fixed by the constructor, with one position field doing
 * double duty: in mode 0 it counts up as the next index, and in mode 1 it counts down the elements
 * still to skip.
 */
package app.common

// Mode 0 pairs each element with its index; mode 1 skips the first [position] elements.
internal class CompositeIterator : Iterator<Any?> {
  private val mode: Int

  private val source: Iterator<Any?>

  private var position: Int

  constructor(source: Iterator<Any?>) {
    mode = 0
    this.position = 0
    this.source = source
  }

  constructor(source: DroppingSource) {
    mode = 1
    this.position = source.count
    this.source = source.sequence.iterator()
  }

  override operator fun hasNext(): Boolean {
    when (mode) {
      0 -> return source.hasNext()
      else -> {
        // Skipping is lazy, on the first hasNext or next; a short source simply ends the loop
        // early.
        while (position > 0 && source.hasNext()) {
          source.next()
          position--
        }
        return source.hasNext()
      }
    }
  }

  override operator fun next(): Any? {
    when (mode) {
      // The post-increment hands out 0, 1, 2…; past Int.MAX_VALUE it wraps negative and throws
      // ArithmeticException.
      0 -> return IndexedValue(position++.also { if (it < 0) throwIndexOverflow() }, source.next())
      else -> {
        while (position > 0 && source.hasNext()) {
          source.next()
          position--
        }
        return source.next()
      }
    }
  }
}
