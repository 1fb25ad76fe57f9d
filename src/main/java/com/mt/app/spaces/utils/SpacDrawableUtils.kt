/*
 * Builds drawables in code from color resources resolved through SpacesApp.c, with most sizes
 * converted from dp by Toolkit.dpToPx. Layered backgrounds inset a fill rectangle over a base
 * rectangle so that the base shows as a border. The state lists choose a drawable by pressed,
 * focused and enabled state, and the progress background clips its fill by level.
 */
package com.mt.app.spaces.utils

import android.graphics.Color
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity

import androidx.annotation.ColorRes
import androidx.appcompat.content.res.AppCompatResources

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit

import kotlin.jvm.JvmStatic

object SpacDrawableUtils {

    /**
     * The fill layer is inset 1dp on all four sides, so the colorId layer shows as a 1dp frame
     * around colorFill.
     */
    @JvmStatic
    fun getAroundBackground(@ColorRes colorId: Int, @ColorRes colorFill: Int): LayerDrawable {
        val background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(SpacesApp.c(colorId))
        }
        val foreground = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(SpacesApp.c(colorFill))
        }
        return LayerDrawable(arrayOf(background, foreground)).apply {
            setLayerInset(
                1,
                Toolkit.dpToPx(1),
                Toolkit.dpToPx(1),
                Toolkit.dpToPx(1),
                Toolkit.dpToPx(1)
            )
        }
    }
    @JvmStatic
    fun getBackgroundWithInset(@ColorRes colorId: Int, @ColorRes colorFill: Int, l: Int, t: Int, r: Int, b: Int, withShadow: Boolean = false): LayerDrawable {
        val background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(SpacesApp.c(colorId))
        }
        val foreground = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(SpacesApp.c(colorFill))
        }
        return LayerDrawable(arrayOf(background, foreground)).apply {
            // Insets are given in dp. withShadow adds 3dp to the top only, so t = 2 with a shadow
            // gives dpToPx(3) + dpToPx(2) pixels above the fill.
            setLayerInset(1, Toolkit.dpToPx(l), (if(withShadow) Toolkit.dpToPx(3) else 0) + Toolkit.dpToPx(t), Toolkit.dpToPx(r), Toolkit.dpToPx(b))
        }
    }

    @JvmStatic
    fun getCircleBackground(@ColorRes colorId: Int): GradientDrawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(SpacesApp.c(colorId))
    }

    /**
     * The first matching entry wins. A pressed view, or a focused and enabled one, gets idf; any
     * other enabled view gets idn; a disabled view matches no entry.
     */
    @JvmStatic
    fun getColorBackground(@ColorRes idn: Int, @ColorRes idf: Int) = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(SpacesApp.c(idf)))
        addState(intArrayOf(android.R.attr.state_focused, android.R.attr.state_enabled), ColorDrawable(SpacesApp.c(idf)))
        addState(intArrayOf(android.R.attr.state_enabled), ColorDrawable(SpacesApp.c(idn)))
    }

    /**
     * Works like the resource overload, but parses color strings; Color.parseColor throws
     * IllegalArgumentException on a string it cannot parse.
     */
    @JvmStatic
    fun getColorBackground(color: String?, focus: String?) = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(Color.parseColor(focus)))
        addState(intArrayOf(android.R.attr.state_focused, android.R.attr.state_enabled), ColorDrawable(Color.parseColor(focus)))
        addState(intArrayOf(android.R.attr.state_enabled), ColorDrawable(Color.parseColor(color)))
    }

    /**
     * Draws an outline only, over a transparent fill. Radius and stroke width are in dp, and the
     * stroke color comes from a color state list.
     */
    @JvmStatic
    fun getCorneredRectStroke(@ColorRes color: Int, radius: Int, strokeWidth: Int) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(SpacesApp.c(R.color.transparent))
        cornerRadius = Toolkit.dpToPx(radius).toFloat()
        setStroke(Toolkit.dpToPx(strokeWidth), AppCompatResources.getColorStateList(
            SpacesApp.instance,
            color
        ))
    }

    /**
     * Unlike getAroundBackground, the fill is inset 1dp only at top and bottom, giving horizontal
     * rules with no side borders.
     */
    @JvmStatic
    fun getListBackground(@ColorRes colorId: Int, @ColorRes colorFill: Int): LayerDrawable {
        val background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(SpacesApp.c(colorId))
        }
        val foreground = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(SpacesApp.c(colorFill))
        }
        return LayerDrawable(arrayOf(background, foreground)).apply {
            setLayerInset(
                1,
                0,
                Toolkit.dpToPx(1),
                0,
                Toolkit.dpToPx(1)
            )
        }
    }

    @JvmStatic
    fun getRectStroke(@ColorRes color: Int) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(SpacesApp.c(R.color.transparent))
        // The stroke width here is 1 raw pixel, not converted from dp.
        setStroke(1, AppCompatResources.getColorStateList(
            SpacesApp.instance,
            color
        ))
    }

    fun getBackgroundListWithInsets(@ColorRes colorId: Int, @ColorRes colorFill: Int, @ColorRes colorFillPressed: Int, l: Int, t: Int, r: Int, b: Int) = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_pressed), getBackgroundWithInset(colorId, colorFillPressed, l, t, r, b))
        // The empty state set matches every state, so it must stay after the pressed entry, or
        // pressed would never be chosen.
        addState(intArrayOf(), getBackgroundWithInset(colorId, colorFill, l, t, r, b))
    }

    fun getDivider(@ColorRes color: Int, height: Int) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(SpacesApp.c(color))
        // The intrinsic height is height pixels as given, not dp. The intrinsic width of 0 leaves
        // the width to the bounds set by the host.
        setSize(0, height)
    }

    /**
     * ClipDrawable reveals the fill from the start edge by level, which LayerDrawable passes down
     * to it: level 0 hides the fill, 10000 shows all of it, and 2500 shows the first quarter.
     */
    fun getProgressBackground(
        @ColorRes colorInt: Int,
        @ColorRes bgColor: Int,
    ) = LayerDrawable(
        arrayOf(
            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(SpacesApp.c(bgColor))
            },
            ClipDrawable(
                GradientDrawable().apply {
                    setColor(SpacesApp.c(colorInt))
                },
                Gravity.START,
                ClipDrawable.HORIZONTAL
            )
        )
    )

}
