/*
 * Immutable pair of an element and its zero-based position, built by CompositeIterator.
 */
package app.common

data class IndexedValue<out T>(val index: Int, val value: T)
