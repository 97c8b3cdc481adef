/*
 * Holds Compose-observable state for a monitor chart's axes, channel visibility and lookback, and
 * computes per-division scales from it. Each vertical axis either uses a manual index into
 * VOLTAGE_STEPS or CURRENT_STEPS, or, with its auto flag set, derives an index from the adopted
 * value. Picking a manual step clears the auto flag and copies the step into the adopted value.
 * The time axis uses timeStepIndex unless a drag zoom has set liveTimePerDiv, so a gesture should
 * finish with endZoomTimeBase or selectTimeStep to return to grid steps.
 */
package com.talvifen.hub.ui.screens.monitor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 示波器画面 UI 状態と表示ステップロジック。
 *
 * 縦軸（V/div, A/div）：
 *   - 手動モード：grid[] リストから明示選択
 *   - 自動モード：採用値の {1,2,5}×10^k 上一档に追従
 *
 * 横軸（s/div）：
 *   - 非ドラッグ時：grid[] リスト
 *   - ドラッグ縮放中：連続値
 *
 * 参照モード：ユーザー操作のみ切替（自動なし）
 */
class MonitorUiState(
    deviceKey: String,
    hiddenChannelIds: Set<String>,
    voltageStepIndex: Int,
    currentStepIndex: Int,
    timeStepIndex: Int,
    autoVoltage: Boolean,
    autoCurrent: Boolean,
    centerOnMean: Boolean,
    lookbackSec: Double,
    adoptedVoltage: Double,
    adoptedCurrent: Double,
) {
    /** 現在表示中の端末キー（端末切替で変わる）。 */
    var deviceKey by mutableStateOf(deviceKey)

    // ── チャネルごとの表示 ON/OFF ────────────────────────
    var hiddenChannelIds by mutableStateOf(hiddenChannelIds)

    // ── 電圧・電流ステップインデックス（手動モード用；自動モードでは使用しない）───
    var voltageStepIndex by mutableIntStateOf(voltageStepIndex)
    var currentStepIndex by mutableIntStateOf(currentStepIndex)

    // ── 時間軸ステップ（非ドラッグ時のみ使用；ドラッグ中は liveTimePerDiv 優先）───
    var timeStepIndex by mutableIntStateOf(timeStepIndex)

    // ── 自動モード ─────────────────────────────
    var autoVoltage by mutableStateOf(autoVoltage)
    var autoCurrent by mutableStateOf(autoCurrent)

    // ── 参照モード：false=0基準 / true=平均値 ────────────────
    var centerOnMean by mutableStateOf(centerOnMean)

    // ── lookback 秒数 ────────────────
    var lookbackSec by mutableDoubleStateOf(lookbackSec)

    // ── 自動モードの採用値 ───────────────────
    var adoptedVoltage by mutableDoubleStateOf(adoptedVoltage)
    var adoptedCurrent by mutableDoubleStateOf(adoptedCurrent)

    // ── 自動モードの目標値（正の値のみ採用）───
    var targetVoltage by mutableDoubleStateOf(1.0)
    /**
     * Targets start at 1.0, and enabling auto mode copies them into the adopted values only when
     * positive; nothing in this class changes them.
     */
    var targetCurrent by mutableDoubleStateOf(1.0)

    // ── ドラッグ縮放中の連続時間軸値（null=通常モード）────────────
    var liveTimePerDiv by mutableStateOf<Double?>(null)

    // ── チャート寸法（ピクセル値）──────────────────
    var chartHeightPx by mutableFloatStateOf(0f)
    var plotWidthPx by mutableFloatStateOf(0f)

    fun isVisible(channelId: String): Boolean = channelId !in hiddenChannelIds

    fun toggleChannel(channelId: String) {
        // The set is replaced rather than mutated, so each toggle is a state write that observers
        // see; a hidden id is removed, otherwise it is added.
        hiddenChannelIds = if (channelId in hiddenChannelIds) {
            hiddenChannelIds - channelId
        } else {
            hiddenChannelIds + channelId
        }
    }

    // ── 手動ステップ選択（自動モードを解除）─────────────────────────
    fun selectVoltageStep(index: Int) {
        // Clamping keeps the lookup on the next line in range, e.g. index -3 becomes 0 and an
        // index past the end becomes the last.
        voltageStepIndex = index.coerceIn(VOLTAGE_STEPS.indices)
        autoVoltage = false
        adoptedVoltage = VOLTAGE_STEPS[voltageStepIndex]
    }

    fun selectCurrentStep(index: Int) {
        currentStepIndex = index.coerceIn(CURRENT_STEPS.indices)
        autoCurrent = false
        adoptedCurrent = CURRENT_STEPS[currentStepIndex]
    }

    fun selectTimeStep(index: Int) {
        timeStepIndex = index.coerceIn(TIME_STEPS.indices)
        liveTimePerDiv = null
    }

    fun selectReference(center: Boolean) {
        centerOnMean = center
    }

    /** 自動電圧ボタン：有効化。 */
    fun enableAutoVoltage() {
        autoVoltage = true
        // A zero or negative target is skipped, leaving the previous adopted value in place.
        if (targetVoltage > 0) adoptedVoltage = targetVoltage
    }

    /** 自動電流ボタン：有効化。 */
    fun enableAutoCurrent() {
        autoCurrent = true
        if (targetCurrent > 0) adoptedCurrent = targetCurrent
    }

    // ── 表示用ステップインデックス（オーバーレイラベル用）──
    fun voltageStepForDisplay(): Int =
        if (autoVoltage) snap125UpIndex(VOLTAGE_STEPS, adoptedVoltage) else voltageStepIndex

    fun currentStepForDisplay(): Int =
        if (autoCurrent) snap125UpIndex(CURRENT_STEPS, adoptedCurrent) else currentStepIndex

    /** 時間ステップインデックス：ドラッグ中は最寄の grid[] ステップを返す（オーバーレイラベル用）。 */
    fun timeStepForDisplay(): Int =
        liveTimePerDiv?.let { nearest125Index(TIME_STEPS, it) } ?: timeStepIndex

    // ── 有効な div あたりの値（チャート計算用）──
    fun effectiveVoltagePerDiv(): Double =
        if (autoVoltage) VOLTAGE_STEPS[snap125UpIndex(VOLTAGE_STEPS, adoptedVoltage)]
        else VOLTAGE_STEPS[voltageStepIndex.coerceIn(VOLTAGE_STEPS.indices)]

    /**
     * The manual index is clamped again here because the property and the constructor accept any
     * Int.
     */
    fun effectiveCurrentPerDiv(): Double =
        if (autoCurrent) CURRENT_STEPS[snap125UpIndex(CURRENT_STEPS, adoptedCurrent)]
        else CURRENT_STEPS[currentStepIndex.coerceIn(CURRENT_STEPS.indices)]

    fun effectiveTimePerDiv(): Double =
        liveTimePerDiv ?: TIME_STEPS[timeStepIndex]

    // ── ドラッグ縮放ハンドラ ────────────────────────────────────
    /** ドラッグ縮放ステップごと：拡張係数 >1 で t/div を小さく（拡大）、<1 で大きく（縮小）。 */
    fun zoomTimeBase(factor: Double) {
        // Non-positive, infinite or NaN factors are ignored, so the division cannot give a
        // negative or non-finite time base; e.g. factor 2 on 0.01 gives 0.005 before clamping to
        // the grid's range.
        if (factor <= 0.0 || factor.isInfinite() || factor.isNaN()) return
        val cur = liveTimePerDiv ?: TIME_STEPS[timeStepIndex]
        liveTimePerDiv = (cur / factor)
            .coerceIn(TIME_STEPS.first(), TIME_STEPS.last())
    }

    /** 縮放終了：連続値を最寄の grid[] ステップに丸めて liveTimePerDiv をクリア。 */
    fun endZoomTimeBase() {
        // This does nothing when no drag is active, so a repeated call is harmless.
        liveTimePerDiv?.let { cur ->
            timeStepIndex = nearest125Index(TIME_STEPS, cur)
            liveTimePerDiv = null
        }
    }

    fun resetTimeBase() {
        // Besides the fixed step index, lookback is zeroed so the chart also returns to the newest
        // data.
        timeStepIndex = 6
        liveTimePerDiv = null
        lookbackSec = 0.0
    }

    /** lookback 操作：正値で過去に戻る。0 から maxHistorySec の範囲に収める。 */
    fun addLookback(deltaSec: Double, maxHistorySec: Double) {
        // The maxOf guard keeps the range valid when history is negative: with maxHistorySec -1
        // the bound is 0. E.g. lookback 2, delta 5, max 4 gives 4.
        lookbackSec = (lookbackSec + deltaSec).coerceIn(0.0, maxOf(0.0, maxHistorySec))
    }

    /** 端末を切り替えたときにチャネル選択と lookback をリセット。 */
    fun onDeviceChanged(newDeviceId: String) {
        // Reselecting the same device keeps its hidden channels and lookback, and so does a spell
        // without one: the empty id while a recreated activity finds its device again.
        if (deviceKey == newDeviceId || newDeviceId.isEmpty()) return
        // The key is stored before the resets, so a later call with this id returns early and
        // keeps any new choices.
        deviceKey = newDeviceId
        hiddenChannelIds = emptySet()
        lookbackSec = 0.0
    }
}
