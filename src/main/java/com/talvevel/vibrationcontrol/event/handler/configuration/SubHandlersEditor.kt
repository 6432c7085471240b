/*
 * Keeps a list of sub-handlers and edits it by deleting, inserting or updating one entry, or by
 * rewriting the data of every entry. Each edit assigns the result back to subHandlers, so an
 * implementer's setter sees every change.
 */
package com.talvevel.vibrationcontrol.event.handler.configuration

import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandler
import com.talvevel.vibrationcontrol.event.handler.subhandler.SubHandlerData
import com.talvevel.vibrationcontrol.util.extensions.drop
import com.talvevel.vibrationcontrol.util.extensions.insertOrUpdateMaintainSort
import com.talvevel.vibrationcontrol.util.extensions.toArrayList

interface SubHandlersEditor<SH : SubHandler> {
    var subHandlers: ArrayList<SH>

    fun deleteSubHandler(subHandler: SH) {
        subHandlers = subHandlers drop subHandler
    }

    fun saveSubHandler(subHandler: SH): SH {
        subHandlers = subHandlers insertOrUpdateMaintainSort subHandler

        return subHandler
    }

    fun updateAllSubHandlers(f: (SubHandlerData) -> SubHandlerData) {
        // Applies f to each element's data, then casts the rebuilt handler back to SH.
        subHandlers = subHandlers.map { it.updated(f(it.data)) as SH }.toArrayList()
    }
}
