/*
 * The membership terms on sale, by days, with the label an order item or checkout price shows
 * (CheckoutCatalog offers these durations; NativeMembershipOrdersData names order items by them).
 */
package com.elvozo.app.nativeapp

internal val membershipTerms: Map<Int, String> = linkedMapOf(30 to "1个月", 90 to "3个月", 180 to "6个月", 365 to "1年")
