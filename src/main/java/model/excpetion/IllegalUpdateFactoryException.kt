/*
 * Exception subclass carrying a caller-supplied reason string as its message text.
 */
package model.excpetion

class IllegalUpdateFactoryException(reason: String) : Exception(reason)
