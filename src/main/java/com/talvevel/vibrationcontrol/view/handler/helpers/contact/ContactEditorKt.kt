package com.talvevel.vibrationcontrol.view.handler.helpers.contact
