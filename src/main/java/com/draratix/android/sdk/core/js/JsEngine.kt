/*
 * Runs JavaScript on Rhino against one global scope that every script shares, so a name bound by
 * sendEvent is visible to later evaluate calls. Both public methods are synchronized on the
 * engine, and every Rhino use goes through enter, which pairs Context.enter with Context.exit.
 */
package com.draratix.android.sdk.core.js

import com.draratix.android.sdk.utility.DraraTixLog
import org.mozilla.javascript.Context
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.ScriptableObject

/**
 * The SDK's JavaScript engine: one shared scope on Rhino, interpreted, used by one thread at a
 * time.
 */
internal class JsEngine {
    private val scope: ScriptableObject = enter { it.initStandardObjects() }

    /**
     * Runs [script] and returns its result; a script error is logged and gives null.
     */
    @Synchronized
    fun evaluate(script: String): Any? = enter {
        try {
            it.evaluateString(scope, script, "script", 1, null)
        } catch (e: RhinoException) {
            DraraTixLog.e("JavaScript error in: $script", e)
            null
        }
    }

    /**
     * Makes [value] the global [name]: a String is run as JavaScript and its result bound,
     * any other object is bound as a host object whose public methods the JavaScript calls.
     */
    @Synchronized
    fun sendEvent(name: String, value: Any) {
        // A string is run first and the global holds its result, so a script error leaves the
        // global set to null.
        val bound = if (value is String) evaluate(value) else enter { Context.javaToJS(value, scope) }
        ScriptableObject.putProperty(scope, name, bound)
    }

    private fun <T> enter(block: (Context) -> T): T {
        val context = Context.enter()
        try {
            // Set on every entry, because the setting belongs to the entered Context rather than
            // to the engine.
            context.optimizationLevel = -1
            return block(context)
        } finally {
            Context.exit()
        }
    }
}
