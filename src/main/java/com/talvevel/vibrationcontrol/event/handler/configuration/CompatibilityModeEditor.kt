/*
 * Declares two read-write compatibility flags for an editor to store.
 */
package com.talvevel.vibrationcontrol.event.handler.configuration

interface CompatibilityModeEditor {
    var compatibilityMode: Boolean
    var compatibilityModeVibrateOnly: Boolean
}
