/*
 * The app language: "system", "zh" or "en", kept in Prefs. wrapContext gives a context whose
 * resources use the chosen language; setLanguage also gives a screen it is called on such resources,
 * so an open screen reads the new language at once. Shared resources are never changed.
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
        (c as? BaseActivity)?.languageResources = wrapContext(c).resources
    }

    fun isChinese(c: Context): Boolean = (locale(c) ?: Locale.getDefault()).language == "zh"

    fun toggleLanguage(c: Context) = setLanguage(c, if (isChinese(c)) "en" else "zh")

    /** The label of the toggle: the language it switches to. */
    fun getToggleLabel(c: Context): String = localizedContext(c).getString(R.string.btn_lang_toggle)

    fun wrapContext(base: Context): Context {
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale(base) ?: Locale.getDefault())
        return base.createConfigurationContext(config)
    }

    fun localizedContext(c: Context): Context = wrapContext(c)

    /** Fades the views out, calls onSwapped while they are invisible, then fades them back in. */
    fun animateTextDissolve(views: List<View?>, onSwapped: () -> Unit) {
        val targets = views.filterNotNull()
        fun fade(from: Float, to: Float, onEnd: () -> Unit) = ValueAnimator.ofFloat(from, to).setDuration(DISSOLVE_MS).apply {
            addUpdateListener { a -> targets.forEach { it.alpha = a.animatedValue as Float } }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) = onEnd()
            })
            start()
        }
        fade(1f, 0f) {
            onSwapped()
            fade(0f, 1f) {}
        }
    }
}
