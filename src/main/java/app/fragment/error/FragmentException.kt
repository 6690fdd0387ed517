/*
 * Unchecked exception that carries the Fragment it concerns along with an optional message.
 */
package app.fragment.error

import androidx.fragment.app.Fragment

class FragmentException(val fragment: Fragment, message: String?) : RuntimeException(message)
