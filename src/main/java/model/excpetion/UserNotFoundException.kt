/*
 * Exception with a fixed message; its constructor takes no arguments.
 */
package model.excpetion

class UserNotFoundException : Exception("SafeMate User Not Found")
