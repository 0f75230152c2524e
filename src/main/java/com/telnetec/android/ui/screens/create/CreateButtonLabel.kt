/*
 * Chooses the create label's font size and line count by measuring candidate sizes through a
 * caller callback, largest first; the first size that fits on one line wins.
 */
package com.telnetec.android.ui.screens.create

const val CREATE_LABEL_MAX_SP = 17.0f
const val CREATE_LABEL_MIN_SP = 10.200001f

/**
 * 主按钮文案的测量式自适应：先用 [measureOneLineWidthPx] 测"单行最大字号"
 * 排版宽；若不放得进 [availableWidthPx]，按 [stepSp] 逐步缩小（下限 [minSp]）直到能单行放下；
 * 仍放不下则兜底到 [minSp]，交由 maxLines = 2 折两行。
 *
 * 判定基于精确测量：每个候选字号先测宽再定型。
 */
internal fun planCreateButtonLabel(
    availableWidthPx: Int,
    measureOneLineWidthPx: (fontSizeSp: Float) -> Int,
    maxSp: Float = CREATE_LABEL_MAX_SP,
    minSp: Float = CREATE_LABEL_MIN_SP,
    stepSp: Float = 0.5f,
): CreateButtonLabelPlan {
    // 最大字号能单行放下 → 无需缩放/换行的快速路径。
    if (measureOneLineWidthPx(maxSp) <= availableWidthPx) {
        return CreateButtonLabelPlan(maxSp, 1)
    }
    // 单行放不下：逐档缩小，找到能单行放下的最大字号。
    var s = maxSp - stepSp
    // With the defaults, candidates run 16.5, 16.0 … 10.5; the next, 10.0, falls below minSp, so
    // minSp itself is never measured.
    while (s >= minSp) {
        if (measureOneLineWidthPx(s) <= availableWidthPx) {
            return CreateButtonLabelPlan(s, 1)
        }
        s -= stepSp
    }
    // Reached only when no candidate fits, and maxLines 2 lets the label wrap.
    return CreateButtonLabelPlan(minSp, 2)
}
