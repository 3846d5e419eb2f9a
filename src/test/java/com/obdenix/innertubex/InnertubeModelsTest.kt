/*
 * Checks the kotlinx.serialization contracts of the cipher config and response models with a Json
 * that ignores unknown keys. The tests cover which fields are required, which get defaults, and
 * that encoding then decoding returns an equal value.
 */
package com.obdenix.innertubex

import com.obdenix.innertubex.cipher.NTransformConfig
import com.obdenix.innertubex.cipher.PlayerConfig
import com.obdenix.innertubex.models.response.MultiPageMenuRenderer
import com.obdenix.innertubex.models.response.PageIdToken
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class InnertubeModelsTest {
    private val json = Json { ignoreUnknownKeys = true }

    @Test
    fun playerConfigRequiresHashAndDefaultsTheRest() {
        val config = json.decodeFromString<PlayerConfig>("""{"playerHash":"abc"}""")
        // Only playerHash is required: the first field defaults to 0 and the third to null.
        assertEquals(PlayerConfig(0, "abc", null), config)
        val full = PlayerConfig(2, "h", NTransformConfig("js", preprocessedPlayer = "p"))
        assertEquals(full, json.decodeFromString<PlayerConfig>(json.encodeToString(full)))
        // An object without playerHash fails to decode. An NTransformConfig holding only "type"
        // fails too, so another of its fields is required.
        assertThrows(SerializationException::class.java) { json.decodeFromString<PlayerConfig>("{}") }
        assertThrows(SerializationException::class.java) {
            json.decodeFromString<NTransformConfig>("""{"type":"js"}""")
        }
    }

    @Test
    fun responsesDecodeWithMissingFields() {
        // A missing pageId decodes as null, and missing sections decode as an empty list; an empty
        // section object still decodes.
        assertNull(json.decodeFromString<PageIdToken>("{}").pageId)
        val menu = json.decodeFromString<MultiPageMenuRenderer>("""{"sections":[{"title":"A"},{}]}""")
        assertEquals(2, menu.sections.size)
        assertEquals(0, json.decodeFromString<MultiPageMenuRenderer>("{}").sections.size)
    }
}
