/*
 * Decodes a premium value into an Int from JSON booleans, numbers or text, and writes it back as a
 * plain integer. The JSON path checks null and non-primitive, then boolean, then integer, then
 * trimmed text. Other formats try int, boolean and string decoders in turn. Unparseable input
 * becomes 0, so callers never see a decoding error from this field.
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

object FlexiblePremium : KSerializer<Int> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexiblePremium", PrimitiveKind.INT)
    override fun deserialize(decoder: Decoder): Int {
        val jsonDecoder = decoder as? JsonDecoder
        if (jsonDecoder != null) {
            val element = jsonDecoder.decodeJsonElement()
            if (element is JsonNull) return 0
            // Arrays and objects are not primitives and also become 0.
            val primitive = element as? JsonPrimitive ?: return 0

            // Handle booleans
            primitive.booleanOrNull?.let { return if (it) 1 else 0 }

            // Handle numbers/Ints directly
            primitive.intOrNull?.let { return it }

            // Handle strings
            primitive.contentOrNull?.let {
                val trimmed = it.trim()
                // Boolean-like text maps to 1 or 0 before numeric parsing, so "TRUE" gives 1.
                if (trimmed.equals("true", ignoreCase = true) || trimmed == "1") return 1
                if (trimmed.equals("false", ignoreCase = true) || trimmed == "0") return 0
                // Other numeric text keeps its value, so " 3 " gives 3, while "abc" gives 0.
                return trimmed.toIntOrNull() ?: 0
            }
            // Reached only when the primitive has no text content.
            return 0
        }

        // Generic decoder path (non-JSON)
        return runCatching { decoder.decodeInt() }
            .recoverCatching { if (decoder.decodeBoolean()) 1 else 0 }
            .recoverCatching { val s = decoder.decodeString(); if (s.startsWith("true", true) || s == "1") 1 else 0 }
            .getOrElse { 0 }
    }
    /**
     * Writes the stored number unchanged, so a value decoded from true is written as 1.
     */
    override fun serialize(encoder: Encoder, value: Int) {
        encoder.encodeInt(value)
    }
}
