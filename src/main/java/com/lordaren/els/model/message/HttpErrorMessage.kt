/*
 * Data pair of a result and an optional message for HTTP error replies.
 */
package com.lordaren.els.model.message

import com.lordaren.els.model.Result

data class HttpErrorMessage(val result: Result, val msg: String?)
