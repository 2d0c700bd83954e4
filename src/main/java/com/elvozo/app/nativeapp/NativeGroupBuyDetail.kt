/*
 * Bundles one group buy with its participants, orders, alliance members, ticket proofs and
 * batches, events, projects and a notice text.
 */
package com.elvozo.app.nativeapp

data class NativeGroupBuyDetail(
    val groupBuy: NativeGroupBuyItem,
    val participants: List<NativeGroupBuyParticipant>,
    val orders: List<NativeGroupBuyOrder>,
    val alliance: List<NativeGroupBuyAllianceMember>,
    val ticketProofs: List<NativeGroupBuyTicketProof>,
    val ticketBatches: List<NativeGroupBuyTicketBatch>,
    val events: List<NativeGroupBuyEvent>,
    val projects: List<NativeGroupBuyProject>,
    val notice: String
)
