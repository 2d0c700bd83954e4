/*
 * Bundles the submit form's views, option lists and shared state boxes into one click listener,
 * and each click hands all of them plus the clicked view to
 * NativeGroupBuyActivity.handleSubmitClick. Each option list is placed beside the Spinner it goes
 * with, such as betValues with bet. The ticket method, content hash, images and advanced server
 * fields are held in Ref.ObjectRef boxes. Because the handler gets the boxes themselves, values
 * assigned to them after this listener is built still reach it.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Only references are stored here, and nothing is read until onClick. The form's contents at click
 * time are therefore what gets submitted.
 */
internal class SubmitClickListener(
  private val shares: EditText,
  private val forceCode: EditText,
  private val lotteryValues: List<String>,
  private val lotteryType: Spinner,
  private val customLotteryName: EditText,
  private val issue: EditText,
  private val drawIso: EditText,
  private val amountLabel: EditText,
  private val stakeMode: CheckBox,
  private val submitTicketInfo: TextView,
  private val ticketModeValues: List<String>,
  private val ticketMode: Spinner,
  private val ticketUrls: EditText,
  private val ticketMethod: Ref.ObjectRef<String>,
  private val ticketContentHash: Ref.ObjectRef<String>,
  private val ticketImages: Ref.ObjectRef<List<String>>,
  private val orderFormatValues: List<String>,
  private val orderFormat: Spinner,
  private val playCode: EditText,
  private val multipleValues: List<String>,
  private val multiple: Spinner,
  private val schemeAmountCents: EditText,
  private val formatValues: List<String>,
  private val method: Spinner,
  private val betValues: List<String>,
  private val bet: Spinner,
  private val amountValue: EditText,
  private val stopValues: List<String>,
  private val stop: Spinner,
  private val profitValues: List<String>,
  private val profit: Spinner,
  private val publishValues: List<String>,
  private val publish: Spinner,
  private val advancedKeys: List<String>,
  private val advancedLabels: List<String>,
  private val advancedMode: CheckBox,
  private val advancedServerFields: Ref.ObjectRef<List<TextView>>,
  private val minShares: EditText,
  private val authorIncludeRatioBp: EditText,
  private val includeStartIssue: EditText,
  private val authorProfitReturnRatioBp: EditText,
  private val activity: NativeGroupBuyActivity,
  private val submit: Button,
) : View.OnClickListener {
  override fun onClick(v: View) {
    // Arguments are positional, and many share a type (EditText, Spinner, List<String>). A
    // reordering here or in handleSubmitClick still compiles but sends values to the wrong
    // parameters.
    NativeGroupBuyActivity.handleSubmitClick(shares, forceCode, lotteryValues, lotteryType, customLotteryName, issue, drawIso, amountLabel, stakeMode, submitTicketInfo, ticketModeValues, ticketMode, ticketUrls, ticketMethod, ticketContentHash, ticketImages, orderFormatValues, orderFormat, playCode, multipleValues, multiple, schemeAmountCents, formatValues, method, betValues, bet, amountValue, stopValues, stop, profitValues, profit, publishValues, publish, advancedKeys, advancedLabels, advancedMode, advancedServerFields, minShares, authorIncludeRatioBp, includeStartIssue, authorProfitReturnRatioBp, activity, submit, v)
  }
}
