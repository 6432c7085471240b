/*
 * Marks something that can remove itself through a single delete call.
 */
package com.talvevel.vibrationcontrol.event.handler.configuration

interface Deletable {

    fun delete()
}
