/*
 * Exception subclass that passes the given reason string through as its message.
 */
package model.excpetion

class DeviceAlreadyActivatedException(reason: String) : Exception(reason)
