/*
 * Holds a required base pattern and optional in-call and screen-on patterns; both inherited checks
 * default to false.
 */
package com.talvevel.vibrationcontrol.event.handler.configuration

import com.talvevel.vibrationcontrol.pattern.Pattern
import com.talvevel.vibrationcontrol.util.Option

interface PatternEditor {

    var pattern: Pattern
    var patternInCall: Option<Pattern>
    var patternScreenOn: Option<Pattern>

    fun patternInCallInherited() : Boolean = false
    fun patternScreenOnInherited() : Boolean = false
}
