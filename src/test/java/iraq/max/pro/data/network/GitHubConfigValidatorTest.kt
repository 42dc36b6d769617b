/*
 * Feeds GitHubConfigValidator.parseAndValidate one playlists JSON whose entries are usable,
 * duplicated, blank, disabled or of an unknown type or scheme. It then checks which entries
 * survive and with what ids, types, names, URLs and MAC.
 */
package iraq.max.pro.data.network

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GitHubConfigValidatorTest {

    @Test
    fun keepsOnlyUsableEnabledItemsAndGivesFreeIds() {
        val json = """{"playlists": [
            {"id": 3, "name": " One ", "type": "XTREAM", "url": "http://a.example/get.php?username=u&password=p"},
            {"id": 3, "type": "m3u", "portal": "https://b.example/list.m3u"},
            {"id": 0, "type": "stalker", "url": "http://c.example/c/", "mac": "  "},
            {"id": 0, "type": "stalker", "url": "http://d.example/c/", "mac": "00:1A:79:00:00:01"},
            {"id": 9, "type": "xtream", "url": "http://e.example", "enabled": false},
            {"id": 10, "type": "ftp", "url": "http://f.example"},
            {"id": 11, "type": "m3u", "url": "rtmp://g.example/live"}
        ]}"""

        val items = GitHubConfigValidator.parseAndValidate(json)

        // Three are kept: the first XTREAM entry, the m3u entry and the stalker entry with a MAC.
        // The blank MAC, disabled, ftp and rtmp entries are dropped. The repeated 3 and the 0
        // become 5 and 6, numbers no input entry uses.
        assertEquals(listOf(3, 5, 6), items.map { it.id })
        // The type "XTREAM" comes back lower case, the same as the others.
        assertEquals(listOf("xtream", "m3u", "stalker"), items.map { it.type })
        assertEquals("One", items[0].name)
        // The m3u entry gave its address under "portal", and it comes back as url.
        assertEquals("https://b.example/list.m3u", items[1].url)
        assertEquals("00:1A:79:00:00:01", items[2].mac)
    }
}
