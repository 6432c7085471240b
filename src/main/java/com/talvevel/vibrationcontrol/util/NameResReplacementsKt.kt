package com.talvevel.vibrationcontrol.util
