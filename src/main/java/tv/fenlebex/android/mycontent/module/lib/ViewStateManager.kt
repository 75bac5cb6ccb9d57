/*
 * Stores named view-state setters, runs each one once when it is added, and can run all stored
 * setters again through apply(). Fields are stored by key, so adding an existing key replaces the
 * earlier field.
 */
package tv.fenlebex.android.mycontent.module.lib

import android.util.Log

class ViewStateManager {
    interface StateField {
        fun apply()
    }

    class ViewStateField<T>(private val value: T, private val apply: (value: T) -> Unit): StateField {
        override fun apply() {
            apply.invoke(value)
        }
    }

    private val stateList = HashMap<String, StateField>()

    private fun add(key: String, state: StateField) {
        stateList[key] = state
    }

    fun<T> addField(key: String, value: T, apply: (value: T) -> Unit) {
        val viewStateField = ViewStateField(value, apply)
        // If the first apply fails, the exception is only logged and the field is still stored, so
        // apply() will run it again later.
        try {
            Log.d("ViewStateManager", "Attempting initial apply for '$key' := '$value'")
            viewStateField.apply()
            Log.d("ViewStateManager", "Initial apply of '$key' succeeded")
        } catch (exception: Exception) {
            Log.d("ViewStateManager", "Initial apply of '$key' failed")
        }
        add(key, viewStateField)
    }

    /**
     * A HashMap gives no set order for the fields, and an exception from any field is not caught
     * here.
     */
    fun apply() {
        stateList.forEach { (k, v) ->
            Log.d("ViewStateManager", "Applying '$k' := '$v'")
            v.apply()
        }
    }

}
