/*
 * Exception subclass forwarding its single reason argument to Exception as its message.
 */
package model.excpetion

class IllegalVersionException(reason: String) : Exception(reason)
