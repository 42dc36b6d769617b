/*
 * Immutable record of one server's name, address, optional stream address and resolving flag.
 */
package iraq.max.pro.data.model

data class MatchServer(val name: String, val serverUrl: String, val streamUrl: String? = null, val isResolving: Boolean = false)
