/*
 * The app language: "system", "zh" or "en", kept in Prefs. wrapContext gives a context whose
 * resources use the chosen language; setLanguage also switches the resources of the context it is
 * given, so an open screen reads the new language at once.
 */
package com.sytetro.trac

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.view.View
import java.util.Locale

object LanguageManager {
    private const val DISSOLVE_MS = 180L

    private fun locale(c: Context): Locale? = when (Prefs.language(c)) {
        "zh" -> Locale.SIMPLIFIED_CHINESE
        "en" -> Locale.ENGLISH
        else -> null
    }

    fun setLanguage(c: Context, lang: String) {
        Prefs.setLanguage(c, lang)
        val config = Configuration(c.resources.configuration)
        config.setLocale(locale(c) ?: Locale.getDefault())
        @Suppress("DEPRECATION")
        c.resources.updateConfiguration(config, c.resources.displayMetrics)
    }

    fun isChinese(c: Context): Boolean = (locale(c) ?: Locale.getDefault()).language == "zh"

    fun toggleLanguage(c: Context) = setLanguage(c, if (isChinese(c)) "en" else "zh")

    /** The label of the toggle: the language it switches to. */
    fun getToggleLabel(c: Context): String = localizedContext(c).getString(R.string.btn_lang_toggle)

    fun wrapContext(base: Context): Context {
        val locale = locale(base) ?: return base
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }

    fun localizedContext(c: Context): Context = wrapContext(c)

    /** Fades the views out, calls onSwapped while they are invisible, then fades them back in. */
    fun animateTextDissolve(views: List<View?>, onSwapped: () -> Unit) {
        val targets = views.filterNotNull()
        val fade = ValueAnimator.ofFloat(1f, 0f).setDuration(DISSOLVE_MS)
        fade.addUpdateListener { a -> targets.forEach { it.alpha = a.animatedValue as Float } }
        fade.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                fade.removeListener(this)
                onSwapped()
                fade.reverse()
            }
        })
        fade.start()
    }
}
