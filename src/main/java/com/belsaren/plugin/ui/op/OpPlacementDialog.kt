package com.belsaren.plugin.ui.op

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.belsaren.plugin.R
import com.belsaren.plugin.ui.common.createRequester

/**
 * 炮兵阵地的放置方式选择对话框。
 *
 * 支持三种确定坐标的方式：
 *  1. 以地图中心为坐标；
 *  2. 输入目标坐标；
 *  3. 退出对话框，从地图上手动选点。
 *
 * 选择后由回调通知宿主。
 */
class OpPlacementDialog(
    private val activity: Activity,
    private val pluginContext: Context,
    /** 以地图中心为坐标。 */
    private val onMapCenter: () -> Unit,
    /** 输入坐标方式；返回 true 时对话框随即关闭。 */
    private val onCoordinates: (String) -> Boolean,
    /** 退出对话框，转为从地图上手动选点。 */
    private val onPickOnMap: () -> Unit
) {
    /** 构建弹窗文字内容 */
    private fun label(resId: Int): TextView = TextView(activity).apply {
        text = pluginContext.getString(resId)
        textSize = 12f
        setPadding(0, dp(2), 0, dp(2))
    }

    /** 构建弹窗按钮 */
    private fun actionButton(resId: Int, onClick: () -> Unit): Button =
        Button(activity).apply {
            text = pluginContext.getString(resId)
            textSize = 12f
            // Button labels keep the casing of the string resource instead of being upper-cased.
            isAllCaps = false
            layoutParams = LinearLayout.LayoutParams(MATCH, dp(42)).apply { topMargin = dp(4) }
            setOnClickListener { onClick() }
        }

    /** 构建弹窗分隔线 */
    private fun divider(): View = View(activity).apply {
        // The first byte is alpha, so the line is drawn at about half opacity.
        setBackgroundColor(Color.parseColor("#80496A8A"))
        layoutParams = LinearLayout.LayoutParams(MATCH, dp(1)).apply {
            topMargin = dp(12); bottomMargin = dp(4)
        }
    }

    /** 构建弹窗块标题 */
    private fun sectionHeader(resId: Int): TextView = TextView(activity).apply {
        text = pluginContext.getString(resId)
        textSize = 13f
        paint.isFakeBoldText = true
        setPadding(0, dp(6), 0, dp(2))
    }

    /** 显示炮兵阵地放置方式选择的弹窗 */
    fun show() {
        // 宿主界面已结束或销毁时不显示对话框。
        if (activity.isFinishing || activity.isDestroyed) return

        // 对话框先声明，供各按钮回调关闭使用。
        lateinit var dialog: AlertDialog
        val coordsInput = EditText(activity).apply {
            // Single-line text input that capitalizes the first letter of sentences.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            hint = pluginContext.getString(R.string.bc_manual_hint_coords)
            layoutParams = LinearLayout.LayoutParams(MATCH, WRAP)
        }

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(12), dp(20), dp(8))
            // 1. 以地图中心为坐标
            addView(sectionHeader(R.string.bc_op_place_by_center))
            // The dialog is dismissed before the callback runs, so anything the callback opens is
            // not stacked under this dialog.
            addView(actionButton(R.string.bc_op_place_center_action) { dialog.dismiss(); onMapCenter() })
            addView(divider())
            // 2. 输入目标坐标
            addView(sectionHeader(R.string.bc_op_place_by_coords))
            addView(coordsInput)
            addView(actionButton(R.string.bc_op_place_coords_action) {
                // The dialog closes only when the callback accepts the text, so rejected input
                // stays visible for correction. A null text becomes an empty string, never null.
                if (onCoordinates(coordsInput.text?.toString().orEmpty())) dialog.dismiss()
            })
            addView(divider())
            // 3. 退出对话框，手动选点
            addView(sectionHeader(R.string.bc_op_place_by_map))
            addView(label(R.string.bc_op_place_map_intro))
            addView(actionButton(R.string.bc_op_place_map_action) { dialog.dismiss(); onPickOnMap() })
        }

        // The scroll wrapper keeps all three sections reachable on short screens. fillViewport
        // stretches the content when it is shorter than the window.
        val contentView = ScrollView(activity).apply {
            isFillViewport = true
            addView(root)
        }
        val builder = AlertDialog.Builder(activity).setView(contentView)
        // The lateinit dialog is assigned here, before show(). Button clicks, which read it, can
        // only happen after that.
        dialog = builder.createRequester(activity, pluginContext.getString(R.string.bc_op_place_title), pluginContext.getString(R.string.common_close))
        dialog.show()
    }

    /** 将dp转换为像素 */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    private companion object {
        const val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
        const val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT
    }
}
