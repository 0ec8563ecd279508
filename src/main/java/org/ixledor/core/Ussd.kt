package org.ixledor.core

// USSD codes are checked before they ever reach a radio.
object Ussd {
    // What a carrier code looks like: starts with * or #, then digits and */#,
    // ended by #, 3-40 characters.
    private val CODE = Regex("^[*#][0-9*#]{1,38}#$")
    /**
     * The whole string must match. The shortest valid code is "*1#", and spaces are refused.
     */
    fun valid(code: String) = CODE.matches(code)
}
