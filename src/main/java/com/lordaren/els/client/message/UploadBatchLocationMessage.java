/*
 * Serializes a batch of location samples and a property map into one Netty buffer. toBytes writes
 * a 23-byte header, 24 bytes per location, then the encoded properties. It then patches in the
 * location count and passes oversized output to MessageUtil.compress.
 */
package com.lordaren.els.client.message;

import com.lordaren.els.client.model.LocationWithTimestampOffset;
import com.lordaren.els.model.Constant;
import com.lordaren.els.model.Primitive;
import com.lordaren.els.model.message.BinaryMessage;
import com.lordaren.els.model.util.MessageUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Map;

public class UploadBatchLocationMessage implements BinaryMessage{

    /**
     * Written as the first eight header bytes and also passed to compress.
     */
    private final long messageCount;
    private final Iterable<LocationWithTimestampOffset> locations;
    private final long offsetSecondsSinceFirstLocation;
    private final Map<String, Primitive> properties;

    public UploadBatchLocationMessage(long messageCount, Iterable<LocationWithTimestampOffset> locations, long offsetSecondsSinceFirstLocation, Map<String, Primitive> properties) {
        this.messageCount = messageCount;
        this.locations = locations;
        this.offsetSecondsSinceFirstLocation = offsetSecondsSinceFirstLocation;
        this.properties = properties;
    }

    public long getMessageCount() {
        return messageCount;
    }

    public Iterable<LocationWithTimestampOffset> getLocations() {
        return locations;
    }

    public long getOffsetSecondsSinceFirstLocation() {
        return offsetSecondsSinceFirstLocation;
    }

    public Map<String, Primitive> getProperties() {
        return properties;
    }



    @Override
    public ByteBuf toBytes() {
        // Starts at the UDP payload size and can grow up to the decompressed limit; Netty throws
        // if writes go past that maximum.
        ByteBuf byteBuf = Unpooled.buffer(Constant.MAX_UDP_PAYLOAD_BYTES, Constant.MAX_UDP_DECOMPRESSED_PAYLOAD_BYTES);

        byte[] payloadBytes = MessageUtil.fromProps(properties);

        byteBuf.writeLong(this.messageCount);
        byteBuf.writeByte(0); //FLAGS

        //PAYLOAD
        byteBuf.writeShort(0);   //Shard
        byteBuf.writeShort(2); //thisMessageCount
        int numberLocations = 0;
        // The count is only known after the iterable is walked, so this placeholder reserves bytes
        // 13-14.
        byteBuf.writeShort(65535); //numberLocations placeholder
        byteBuf.writeLong(offsetSecondsSinceFirstLocation);

        for(LocationWithTimestampOffset location:this.locations){
            byteBuf.writeDouble(location.getLat());
            byteBuf.writeDouble(location.getLng());
            byteBuf.writeLong(location.getTimestampOffsetSeconds());
            numberLocations++;
        }

        if(payloadBytes.length>0) {
            byteBuf.writeBytes(payloadBytes);
        }

        // The header is 8+1+2+2+2+8 = 23 bytes, so 3 locations and 10 property bytes give 23+72+10
        // = 105.
        int fullLength = 23 + numberLocations * 24 + payloadBytes.length;

        //Rewrite num locations
        int writeIdx = byteBuf.writerIndex();
        // Jumps back to the placeholder, writes the real count, then restores the end position so
        // no written bytes are lost.
        byteBuf.writerIndex(13);
        byteBuf.writeShort(numberLocations);
        byteBuf.writerIndex(writeIdx);

        //COMPRESS
        if(fullLength>Constant.MAX_UDP_PAYLOAD_BYTES){
            System.out.println("Compressing trace");
            MessageUtil.compress(fullLength, (short) 2, byteBuf, messageCount, (byte)1, 0);
        }
        return byteBuf;
    }
}
