package network

import java.io.IOException

/**
 * [IOException] carrying a status [code] and the [detail] text of the error.
 */
class ApiException(
    val detail: String,
    val code: Int,
    override val message: String,
) : IOException(message)
