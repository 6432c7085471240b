/*
 * Gives one sub-handler type its editors by delegating to the parent handler's configuration. That
 * configuration builds the handler editor and narrows it to the sub-handler. The supplier overload
 * delays reading settings until a sub-handler is given.
 */
package com.talvevel.vibrationcontrol.event.handler.configuration

import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandler
import com.talvevel.vibrationcontrol.storage.Settings
import com.talvevel.vibrationcontrol.util.LazyPartialInitialisation

abstract class SubHandlerConfiguration<SSH : SH, SH : SubHandler>(private val handlerConfiguration: HandlerConfiguration<*, SH>) {
    fun editor(settings: Settings, subHandler: SSH): SubHandlerEditor<SSH, SH> =
        handlerConfiguration.subEditor(settings, subHandler)

    fun editor(settings: () -> Settings): LazyPartialInitialisation<SubHandlerEditor<SSH, SH>, SSH> =
        handlerConfiguration.subEditor(settings)
}
