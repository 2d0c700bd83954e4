/*
 * Allowlists the routes the appeal client may call and builds its token header. requireRoute
 * rejects fragments, whitespace, dot segments, percent-encoded dots, slashes or backslashes, and
 * schemes. It then admits either the session endpoint alone or a route with a nonblank token that
 * matches a per-method pattern, and throws IllegalArgumentException otherwise.
 */
package com.elvozo.app.chat.net

object GovernanceRestrictedScope {
    private const val BASE = "/api/business/governance/appeal"
    private const val SESSION = "/api/business/help-center/restricted-session"
    /**
     * Matches a positive decimal without leading zeros: 7 and 120 match, 0 and 07 do not.
     */
    private val id = "[1-9][0-9]*"

    fun requireRoute(path: String, method: String, token: String?) {
        require(path.isNotBlank() && !path.contains('#') && path.all { !it.isWhitespace() } &&
            !path.contains("..") && !path.contains("%2e", ignoreCase = true) &&
            !path.contains("%2f", ignoreCase = true) && !path.contains("%5c", ignoreCase = true) &&
            "://" !in path) { "\u6cbb\u7406\u7533\u8bc9\u8def\u5f84\u65e0\u6548" }
        val split = path.split('?')
        // A path with two '?' splits into three parts and fails.
        require(split.size <= 2)
        val endpoint = split[0]
        val query = split.getOrNull(1).orEmpty()
        if (endpoint == SESSION) {
            require(query.isEmpty() && method in setOf("POST", "DELETE"))
            // A session POST must carry no token, while a DELETE needs a nonblank one.
            require(if (method == "POST") token == null else token?.isNotBlank() == true)
            return
        }
        require(token?.isNotBlank() == true && method in setOf("GET", "POST", "DELETE")) {
            "\u6cbb\u7406\u7533\u8bc9\u8eab\u4efd\u65e0\u6548"
        }
        // Only the case list may carry a query.
        val queryAllowed = if (endpoint == "$BASE/cases") {
            validListQuery(query)
        } else {
            query.isEmpty()
        }
        require(queryAllowed) { "\u6cbb\u7406\u7533\u8bc9\u67e5\u8be2\u65e0\u6548" }
        // Anchored patterns reject any extra or missing segment.
        val allowed = when (method) {
            "GET" -> endpoint in setOf("$BASE/capabilities", "$BASE/cases") ||
                Regex("^$BASE/cases/$id$").matches(endpoint) ||
                Regex("^$BASE/cases/$id/evidence/$id/content$").matches(endpoint) ||
                Regex("^$BASE/appeals/$id$").matches(endpoint) ||
                Regex("^$BASE/appeals/$id/evidence/$id/content$").matches(endpoint)
            "POST" -> Regex("^$BASE/cases/$id/appeals$").matches(endpoint) ||
                Regex("^$BASE/appeals/$id/(?:messages|evidence)$").matches(endpoint)
            "DELETE" -> Regex("^$BASE/appeals/$id/evidence/$id$").matches(endpoint)
            else -> false
        }
        require(allowed) { "" }
    }

    /**
     * A null token yields no header.
     */
    fun headers(token: String?): Map<String, String> =
        if (token != null) mapOf("X-Help-Appeal-Token" to token) else emptyMap()

    private fun validListQuery(raw: String): Boolean {
        if (raw.isEmpty()) return true
        val names = mutableSetOf<String>()
        // Each pair needs limit or beforeId, used once, with a canonical positive integer, and
        // limit at most 50: limit=20&beforeId=9 passes, while limit=51, limit=020 and a repeated
        // limit fail.
        return raw.split('&').all { pair ->
            val kv = pair.split('=', limit = 2)
            kv.size == 2 && kv[0] in setOf("limit", "beforeId") && names.add(kv[0]) &&
                kv[1].toIntOrNull()?.takeIf {
                    it > 0 && (kv[0] != "limit" || it <= 50) && kv[1] == it.toString()
                } != null
        }
    }
}
