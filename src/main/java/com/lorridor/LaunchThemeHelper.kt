/*
 * Stores and applies a launch theme made of a mode, a dark flag and seven ARGB colors. loadConfig
 * reads the preferences that saveConfig writes, and falls back to resource colors until a full set
 * is stored. Its result feeds createBackgroundDrawable, which stacks a backdrop, a framed card, a
 * tile and a texture into one layered drawable, and also feeds applySystemBarAppearance.
 * applyTheme sends the mode to the system splash screen on Android 13 and later, and loadMode
 * returns only the stored mode.
 */
package com.lorridor

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.view.Gravity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import kotlin.math.roundToInt

internal object LaunchThemeHelper {
    /**
     * These are the keys loadConfig requires before it trusts stored values, and each one matches
     * an Int field that saveConfig writes.
     */
    private val colorKeys = listOf(
        "background",
        "backgroundSoft",
        "frameFill",
        "frameBorder",
        "frameHighlight",
        "tileStart",
        "tileEnd",
    )

    /**
     * Sets a plain background color first, then on API 33+ maps the mode to a splash style. A mode
     * with no style (0) is skipped, and any exception from the splash call is swallowed.
     */
    fun applyTheme(activity: Activity, config: Config) {
        activity.window.setBackgroundDrawable(ColorDrawable(config.background))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val splashTheme = modeToSplashTheme(config.mode)
            if (splashTheme != 0) {
                try {
                    activity.splashScreen.setSplashScreenTheme(splashTheme)
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * A light bar appearance gives dark system icons, so a dark theme gets light icons in both the
     * status and navigation bars.
     */
    fun applySystemBarAppearance(activity: Activity, config: Config) {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        controller.isAppearanceLightStatusBars = !config.dark
        controller.isAppearanceLightNavigationBars = !config.dark
    }

    fun loadConfig(context: Context): Config {
        val prefs = context.getSharedPreferences("launch_theme", Context.MODE_PRIVATE)
        // Stored values are used only when the mode and every color key are present
        val hasStoredConfig = prefs.contains("mode") && colorKeys.all(prefs::contains)

        // The int defaults of 0 are never used here, because every color key was checked. The mode
        // is returned exactly as saveConfig wrote it, so a null mode comes back as an empty
        // string, and modeToSplashTheme maps that to 0.
        return if (hasStoredConfig) {
            Config(
                mode = prefs.getString("mode", null),
                dark = prefs.getBoolean("dark", false),
                background = prefs.getInt("background", 0),
                backgroundSoft = prefs.getInt("backgroundSoft", 0),
                frameFill = prefs.getInt("frameFill", 0),
                frameBorder = prefs.getInt("frameBorder", 0),
                frameHighlight = prefs.getInt("frameHighlight", 0),
                tileStart = prefs.getInt("tileStart", 0),
                tileEnd = prefs.getInt("tileEnd", 0),
            )
        } else {
            // With no full stored set, dark is the inverse of the isLightTheme resource, and mode
            // is null so no splash style is chosen.
            val defaultDark = !context.resources.getBoolean(R.bool.isLightTheme)
            Config(
                mode = null,
                dark = defaultDark,
                background = context.resolveColor(R.color.background),
                backgroundSoft = context.resolveColor(R.color.backgroundSoft),
                frameFill = context.resolveColor(R.color.frameFill),
                frameBorder = context.resolveColor(R.color.frameBorder),
                frameHighlight = context.resolveColor(R.color.frameHighlight),
                tileStart = context.resolveColor(R.color.tileStart),
                tileEnd = context.resolveColor(R.color.tileEnd),
            )
        }
    }

    fun saveConfig(context: Context, config: Config) {
        // apply() updates the in-memory preferences at once and writes to disk later, so a
        // loadConfig in the same process sees the new values. A null mode is written as an empty
        // string, so the "mode" key is always present for loadConfig's check.
        context.getSharedPreferences("launch_theme", Context.MODE_PRIVATE)
            .edit()
            .putString("mode", config.mode ?: "")
            .putBoolean("dark", config.dark)
            .putInt("background", config.background)
            .putInt("backgroundSoft", config.backgroundSoft)
            .putInt("frameFill", config.frameFill)
            .putInt("frameBorder", config.frameBorder)
            .putInt("frameHighlight", config.frameHighlight)
            .putInt("tileStart", config.tileStart)
            .putInt("tileEnd", config.tileEnd)
            .apply()
    }

    /**
     * An empty stored mode is turned back into null, so callers get null both when nothing was
     * saved and when a null mode was saved.
     */
    fun loadMode(context: Context): String? {
        return context.getSharedPreferences("launch_theme", Context.MODE_PRIVATE)
            .getString("mode", null)
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * Layer 0 has no set size, so it fills the drawable's bounds. Layers 1 to 4 get dp sizes
     * converted through density and are centered. For example, at density 2.75 the 134dp frame is
     * 368.5 px, which rounds to 369.
     */
    fun createBackgroundDrawable(context: Context, config: Config): Drawable {
        val density = context.resources.displayMetrics.density
        val layers = mutableListOf<Drawable>()

        // The three stops are evenly spaced: backgroundSoft at the top blends into background by
        // the middle, and the lower half is solid background.
        layers.add(
            GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(config.backgroundSoft, config.background, config.background),
            ),
        )
        layers.add(
            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 40f * density
                setColor(config.frameFill)
                // A 1dp border at density 2.75 is 2.75 px, which rounds to 3.
                setStroke((1f * density).roundToInt(), config.frameBorder)
            },
        )
        // The highlight is 2dp smaller than the frame and its corner radius is 1dp smaller, so it
        // follows the frame's inner edge while fading from frameHighlight to transparent.
        layers.add(
            GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(config.frameHighlight, Color.TRANSPARENT),
            ).apply {
                cornerRadius = 39f * density
            },
        )
        layers.add(
            GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(config.tileStart, config.tileEnd),
            ).apply {
                cornerRadius = 30f * density
            },
        )
        // mutate() gives this layer its own state. If the resource is missing, a transparent layer
        // takes its place so that index 4 still exists for the sizing loop.
        layers.add(ContextCompat.getDrawable(context, R.drawable.frame_texture)?.mutate() ?: ColorDrawable(Color.TRANSPARENT))

        val drawable = LayerDrawable(layers.toTypedArray())
        // Sizes in dp for layers 1..4, each centered over the background layer
        listOf(
            1 to 134f,
            2 to 132f,
            3 to 112f,
            4 to 70f,
        ).forEach { (index, sizeDp) ->
            val pixels = (sizeDp * density).roundToInt()
            drawable.setLayerSize(index, pixels, pixels)
            drawable.setLayerGravity(index, Gravity.CENTER)
        }

        return drawable
    }

    private fun Context.resolveColor(id: Int): Int = ContextCompat.getColor(this, id)

    /**
     * Unknown, empty or null modes return 0, which applyTheme treats as having no splash style.
     */
    private fun modeToSplashTheme(mode: String?): Int {
        return when (mode) {
            "dark" -> R.style.Theme_Dark
            "light" -> R.style.Theme_Light
            "darkBlue" -> R.style.Theme_DarkBlue
            "darkRose" -> R.style.Theme_DarkRose
            "rose" -> R.style.Theme_Rose
            else -> 0
        }
    }

    data class Config(
        val mode: String?,
        val dark: Boolean,
        val background: Int,
        val backgroundSoft: Int,
        val frameFill: Int,
        val frameBorder: Int,
        val frameHighlight: Int,
        val tileStart: Int,
        val tileEnd: Int,
    )
}
