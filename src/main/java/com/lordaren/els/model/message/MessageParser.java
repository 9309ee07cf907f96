package com.lordaren.els.model.message;

import com.lordaren.els.model.Constant;
import com.lordaren.els.model.Primitive;
import com.lordaren.els.model.util.Serializer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.util.CharsetUtil;

import java.util.TreeMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public abstract class MessageParser {

    private static final PooledByteBufAllocator allocator = new PooledByteBufAllocator(false);

    /**
     * Reads the message header, inflates the body if it is flagged as compressed and builds the message.
     * Only the temporary decompression buffer is released; the given buffer is left to the caller.
     */
    public Message read(final ByteBuf msg) {
        long id = msg.readLong();
        // Only bit 0 of this byte is read, as the compressed flag; the other bits are ignored.
        byte flags = msg.readByte();
        // Signed short, so a size with the high bit set reads as negative and is rejected below.
        short size = msg.readShort();
        boolean compressed = ((0x01 & flags) == 0x01);
        ByteBuf backingBuf = msg;
        if (compressed) {
            // Size is checked only for compressed bodies; an uncompressed body is simply the rest
            // of the buffer.
            if (size < 0 || size > msg.readableBytes())
                throw new RuntimeException(new DataFormatException("invalid compressed body size: " + size));
            byte[] data = new byte[size];
            msg.readBytes(data);
            Inflater inflater = new Inflater();
            inflater.setInput(data);
            // Inflate stops when this buffer is full, so output beyond 8192 bytes is dropped.
            backingBuf = allocator.heapBuffer(Constant.MAX_UDP_DECOMPRESSED_PAYLOAD_BYTES);
            backingBuf.setIndex(0, 0);
            try {
                // pooled heap buffers share a backing array, so write only inside this buffer's region
                int n = inflater.inflate(backingBuf.array(), backingBuf.arrayOffset(), backingBuf.capacity());
                // Marks only the inflated bytes as readable.
                backingBuf.writerIndex(n);
            } catch (DataFormatException e) {
                backingBuf.release();
                throw new RuntimeException(e);
            } finally { inflater.end(); }
        }
        try {
            // The message code is read after inflation, so in a compressed message it is inside the
            // compressed body.
            short msgCode = backingBuf.readShort();
            return buildMessage(msgCode, id, backingBuf);
        } finally {
            if (compressed) {
                // buildMessage must not keep the data buffer, because the pooled buffer is released
                // here, whether or not parsing succeeded.
                backingBuf.release();
            }
        }
    }

    public Message read(final byte[] data) {
        // Wraps the array without copying, and it is released straight after parsing.
        final ByteBuf b = Unpooled.wrappedBuffer(data);
        try { return read(b); } finally {
            b.release();
        }
    }

    /**
     * The code arrives as a two-byte short widened to int.
     */
    protected abstract Message buildMessage(int messageCode, long messageId, ByteBuf data);

    public static TreeMap<String, Primitive> readPropsIfExists(ByteBuf data) {
        // Reads every readable byte as UTF-8 JSON; blank or whitespace-only text gives an empty
        // map.
        final String propsJson = data.toString(CharsetUtil.UTF_8);
        return !propsJson.trim().isEmpty() ? Serializer.fromJson(propsJson) : new TreeMap<String, Primitive>();
    }

    public static TreeMap<String, Primitive> readJsonPropsIfExists(String propsJson) {
        return !propsJson.trim().isEmpty() ? Serializer.fromJson(propsJson) : new TreeMap<String, Primitive>();
    }
}
