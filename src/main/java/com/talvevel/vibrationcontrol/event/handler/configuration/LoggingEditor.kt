/*
 * Holds a logging flag; toggleLogging flips it through the setter.
 */
package com.talvevel.vibrationcontrol.event.handler.configuration

interface LoggingEditor {
    var logging: Boolean

    fun toggleLogging() {
        logging = !logging
    }
}
