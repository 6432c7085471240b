/*
 * Declares an empty interface visible only within the wizard package.
 */
package com.talvevel.vibrationcontrol.viewhelpers.wizard;

interface BaseWizardModel{
}
