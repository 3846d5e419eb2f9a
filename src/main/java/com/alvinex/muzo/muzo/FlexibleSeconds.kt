/*
 * Gives a tolerant serializer for a nullable duration field. A JSON decoder reads the content of
 * any primitive, while other decoders read a string. A failed read or an unparsable text yields
 * null, and encoding writes the number or null.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Decodes a duration in seconds from a number, a numeric string or a clock string ("m:ss",
 * "h:mm:ss"); anything else, null included, decodes as null.
 */
object FlexibleSeconds : KSerializer<Long?> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("FlexibleSeconds", PrimitiveKind.LONG).nullable

    override fun deserialize(decoder: Decoder): Long? {
        val text = if (decoder is JsonDecoder) {
            (decoder.decodeJsonElement() as? JsonPrimitive)?.contentOrNull
        } else {
            runCatching { decoder.decodeString() }.getOrNull()
        } ?: return null
        return parse(text.trim())
    }

    private fun parse(text: String): Long? {
        text.toLongOrNull()?.let { return it }
        // A fractional value is truncated: "215.9" gives 215.
        text.toDoubleOrNull()?.let { return it.toLong() }
        val parts = text.split(':')
        // Only two or three fields are accepted, so "1:2:3:4" or plain text gives null.
        if (parts.size !in 2..3) return null
        // A non-numeric field such as "1:xx" returns null from parse for the whole value.
        val numbers = parts.map { it.toLongOrNull() ?: return null }
        // Each field shifts the total by 60: "1:02:03" gives (1*60+2)*60+3 = 3723. Fields are not
        // range-checked, so "1:75" gives 135.
        return numbers.fold(0L) { total, part -> total * 60 + part }
    }

    override fun serialize(encoder: Encoder, value: Long?) {
        if (value == null) encoder.encodeNull() else encoder.encodeLong(value)
    }
}
