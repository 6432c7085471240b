/*
 * Lists the handlers that EventHandlers returns for display, one row each, inside a shared generic
 * list layout. GenericRowList drives the screen: onCreate and onResume are forwarded to it, and
 * its refresh callback reloads the handlers before updating the list.
 */
package com.talvevel.vibrationcontrol.view.wizard

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.talvevel.vibrationcontrol.R
import com.talvevel.vibrationcontrol.event.handler.DisplayableHandler
import com.talvevel.vibrationcontrol.event.handler.EventHandlers
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.extensions.activity.setupToolbar

class WizardProblemHandlers : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generic_list)
        setupToolbar()
        // This first access builds the adapter lazily, after the layout it works in has already
        // been set.
        adapter.onCreate()
    }

    override fun onResume() {
        super.onResume()
        adapter.onResume()
    }

    val settings by lazy { Settings(this) }

    /**
     * Depends on settings, so on first use settings is built first and then the handlers.
     */
    val eventHandlers by lazy { EventHandlers(settings) }

    val adapter: GenericRowList<DisplayableHandler> by lazy {
        GenericRowList<DisplayableHandler>(this,
                {
                    // This refers to adapter from inside its own initializer, which works only
                    // because the lambda runs after the lazy value exists; eventHandlers.update()
                    // runs first so the list reflects the current handlers.
                    adapter.update(eventHandlers.update().handlersForDisplay)
                },
                { row, handler ->
                    row
                            .title(handler.title)
                            .description(getString(R.string.activity_wizard_problem_action_list_item_description, handler.title))
                            .icon(handler.getIcon(this))
                            .view {
                                // Passes each row's view with its handler to
                                // WizardProblemHandler.attachLink, tying that row to its handler.
                                WizardProblemHandler.attachLink(it, handler)
                            }
                }
        )
    }

    companion object : GoTo(WizardProblemHandlers::class)
}
