package com.lordaren.els.model.message;

import io.netty.buffer.ByteBuf;

/**
 * Specialization of {@link com.lordaren.els.model.message.Message} to support serializing message
 * contents to binary form
 */
public interface BinaryMessage extends Message {

    /**
     * The caller owns the returned buffer and must release it, as UDPSocket does.
     */
    ByteBuf toBytes();

}
