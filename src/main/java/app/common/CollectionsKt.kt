/*
 * List helpers: varargs wrapped as a list, an index-overflow error, and a last index that is -1
 * for an empty list.
 */
package app.common

fun listOf(vararg elements: Any?): List<Any?> = if (elements.size > 0) elements.asList() else emptyList()

fun throwIndexOverflow(): Unit {
  throw ArithmeticException("Index overflow has happened.")
}

fun getLastIndex(list: List<*>): Int {
  return list.size - 1
}
