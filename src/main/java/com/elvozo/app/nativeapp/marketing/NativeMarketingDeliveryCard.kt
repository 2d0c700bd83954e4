/*
 * Fixed set of delivery card kinds, from NONE to ATTENTION.
 */
package com.elvozo.app.nativeapp.marketing

internal enum class NativeMarketingDeliveryCard {
  NONE,
  PAYMENT,
  RUNNING,
  DELIVERED_CLEARED,
  DELIVERED_KEPT,
  ATTENTION
}
