package com.talvevel.vibrationcontrol.view.wizard

import android.view.View

/**
 * A row with a title, an icon and a description.
 */
class Row(override val view: View) : BaseRow<Row>, DescriptionRow<Row>
