/*
 * Serializable request body that carries only the promo code to redeem.
 */
package com.alvinex.muzo.muzo

import kotlinx.serialization.Serializable

@Serializable data class PromoRedeemRequest(val code: String)
