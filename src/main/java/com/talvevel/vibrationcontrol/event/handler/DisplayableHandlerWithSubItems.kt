/*
 * A displayable handler that also exposes a list of SH sub-handlers.
 */
package com.talvevel.vibrationcontrol.event.handler

import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandler

interface DisplayableHandlerWithSubItems<SH : SubHandler> : DisplayableHandler {

    val subHandlers: List<SH>

}
