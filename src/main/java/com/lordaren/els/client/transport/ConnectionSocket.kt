/*
 * Contract for a socket that can connect, close and report whether it is connected.
 */
package com.lordaren.els.client.transport

interface ConnectionSocket {
    fun isConnected(): Boolean
    fun connect()
    fun close()
}
