/*
 * Decodes a boolean that may arrive as a JSON boolean, number or text, and writes it back as a
 * plain boolean. JSON input is read as a raw element and checked in order: null or non-primitive,
 * then boolean, then integer, then trimmed text. Other formats fall back to trying boolean, int
 * and string decoders in turn. Anything unrecognised yields false instead of throwing.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

// Utility to handle potentially different boolean formats from API
object FlexibleBoolean : KSerializer<Boolean> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexibleBoolean", PrimitiveKind.BOOLEAN)

    override fun deserialize(decoder: Decoder): Boolean {
        // For other formats, each later decoder call runs only if the one before threw, so no
        // decoding error escapes.
        val jsonDecoder = decoder as? JsonDecoder
        // JSON-specific path
        if (jsonDecoder != null) {
            val element = jsonDecoder.decodeJsonElement()
            // Nulls, arrays and objects all map to false.
            if (element is JsonNull) return false
            val primitive = element as? JsonPrimitive ?: return false

            primitive.booleanOrNull?.let { return it }
            // Only the integer 1 counts as true, so 0, 2 and -1 all give false.
            primitive.intOrNull?.let { return it == 1 }

            val str = primitive.contentOrNull?.trim().orEmpty()
            // Text " TRUE " trims to "TRUE" and is true, while "yes" or "2" are false.
            return str.equals("true", ignoreCase = true) || str == "1"
        }

        // Generic decoder path (non-JSON formats)
        return runCatching { decoder.decodeBoolean() }
            .recoverCatching { decoder.decodeInt() == 1 }
            .recoverCatching { decoder.decodeString().let { s -> s.startsWith("true", true) || s == "1" } }
            .getOrElse { false }
    }

    override fun serialize(encoder: Encoder, value: Boolean) {
        // Always writes a real boolean, so a value read from "1" is written back as true.
        encoder.encodeBoolean(value)
    }
}
