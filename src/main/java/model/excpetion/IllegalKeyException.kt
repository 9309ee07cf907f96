/*
 * Exception subclass whose message is whatever reason string the thrower supplies.
 */
package model.excpetion

class IllegalKeyException(reason: String) : Exception(reason)
