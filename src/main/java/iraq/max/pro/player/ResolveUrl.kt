/*
 * Maps the type of a stalker resolve link to the portal's create_link call and returns the direct
 * stream URL, or null.
 */
package iraq.max.pro.player

import iraq.max.pro.data.network.StalkerPortalClient

suspend fun resolveUrl(
        type: String,
        client: StalkerPortalClient,
        portal: String,
        mac: String,
        cmd: String,
        id: String,
        series: Int
    ): String? {
        // Type matching ignores case, and any other type resolves by id alone.
        return when (type.lowercase()) {
            "vod" -> client.resolveVodStreamUrl(portal, mac, cmd)
            "series" -> client.resolveSeriesStreamUrl(portal, mac, cmd, id, series)
            else ->
                {
                    // Any type other than vod or series, such as ITV, is resolved as a live
                    // channel from cmd.
                    client.resolveChannelStreamUrl(portal, mac, cmd)
                }
        }
    }
