/*
 * Limits the appeal client to a fixed set of routes, throwing IllegalArgumentException for any
 * other path, method or token combination, and supplies the appeal token header.
 */
package com.elvozo.app.chat.net

object RestrictedAppealScope {
    fun requireRoute(path: String, method: String, token: String?) {
        // This is the only route that may lack a token: POST must be tokenless and DELETE needs
        // one.
        if (path == "/api/business/help-center/restricted-session") {
            require(method in setOf("POST", "DELETE"))
            if (method == "DELETE") {
                require(!token.isNullOrBlank())
            }
            if (method == "POST") require(token == null)
            return
        }
        require(!token.isNullOrBlank())
        require(method in setOf("GET", "POST", "DELETE"))
        // Ids must be positive with no leading zero; for example,
        // /requests/12/attachments/3/content matches and /requests/012 does not.
        if (!Regex("""/api/business/help-center/appeal/(?:create|requests(?:\?[^#]*|/[1-9][0-9]*(?:/messages(?:\?[^#]*)?|/withdraw|/reopen|/attachments(?:/[1-9][0-9]*(?:/content)?)?|/source-evidence/[1-9][0-9]*)?)?)""")
                .matches(path)
        ) {
            throw IllegalArgumentException("申诉请求超出受限范围")
        }
        // Traversal, encoded slashes or backslashes and embedded schemes are rejected even inside
        // a query string.
        require(!path.contains("..") && !path.contains("%2f", ignoreCase = true) &&
            !path.contains("%5c", ignoreCase = true) && !path.contains("://")
        )
    }

    fun headers(token: String?): Map<String, String> = token?.let { mapOf("X-Help-Appeal-Token" to it) }.orEmpty()
}
