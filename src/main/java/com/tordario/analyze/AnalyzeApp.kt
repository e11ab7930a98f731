/*
 * Creates the settings, printer and template objects in onCreate and exposes them, with private
 * setters, to the rest of the app.
 */
package com.tordario.analyze

import android.app.Application
import com.tordario.analyze.print.BtPrinter
import com.tordario.analyze.scan.TemplateStore
import com.tordario.analyze.settings.Prefs

class AnalyzeApp : Application() {
    /**
     * Reading any of these lateinit properties before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prefs: Prefs
        private set
    lateinit var btPrinter: BtPrinter
        private set
    lateinit var templates: TemplateStore
        private set

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        btPrinter = BtPrinter(this)
        templates = TemplateStore.loadFromAssets(this)
    }
}
