/*
 * Chainable Intent helpers that set an extra, a data URI or a target package on the receiver and
 * return that same Intent.
 */
package com.talvevel.vibrationcontrol.util.extensions.intent

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import java.io.Serializable

fun Intent.put(key: String, value: String) = apply { putExtra(key, value) }
fun Intent.put(key: String, value: Serializable) = apply { putExtra(key, value) }
fun Intent.put(key: String, value: Bundle) = apply { putExtra(key, value) }

fun Intent.withData(uri: Uri) = apply { data = uri }
fun Intent.withPackage(packageName: String) = apply { `package` = packageName }
