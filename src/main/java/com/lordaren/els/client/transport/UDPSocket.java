/*
 * Sends location uploads to the configured server over one connected UDP channel and returns a
 * future for the one-byte reply. Construction throws unless the Els config is already set. Each
 * upload builds a message, stamps it from a shared counter, and hands its bytes to sendData.
 * sendData writes the datagram, then submits a task on the Els network executor that reads the
 * next reply and decodes its first byte as a Result.
 */
package com.lordaren.els.client.transport;

import com.lordaren.els.client.Els;
import com.lordaren.els.client.ElsConfig;
import com.lordaren.els.client.message.UploadBatchLocationMessage;
import com.lordaren.els.client.model.LocationWithTimestampOffset;
import com.lordaren.els.model.Constant;
import com.lordaren.els.model.LocationWithTimestamp;
import com.lordaren.els.model.Primitive;
import com.lordaren.els.model.Result;
import com.lordaren.els.model.SuccessCriteria;
import com.lordaren.els.model.message.UploadLocationMessage;
import com.lordaren.els.model.util.MessageUtil;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

public class UDPSocket implements SocketFunc {
    /**
     * Shared sequence for every upload from this socket; AtomicLong gives concurrent callers
     * distinct values.
     */
    private final AtomicLong counter = new AtomicLong();
    private final DatagramChannel channel;

    public UDPSocket() {
        final ElsConfig elsConfig = Els.INSTANCE.getElsConfig();
        if (null == elsConfig)
            throw new IllegalStateException("com.lordaren.els.client.Els config unset, please call com.lordaren.els.client.Els.setConfig()");
        try {
            this.channel = DatagramChannel.open();
            // Connecting fixes the peer, so write needs no address and read accepts only datagrams
            // from that server.
            this.channel.connect(new InetSocketAddress(elsConfig.getUrl(), elsConfig.getUdpPort()));
        } catch (IOException e) { throw new RuntimeException(e); }
    }

    @Override
    public Future<Result> uploadLocation(final String service, final double latitude, final double longitude, final Long epochTimeMs, final Long timeToLiveSeconds, final SuccessCriteria successCriteria, final Map<String, Primitive> properties) {
        // Wraps to 0..255 before the byte cast, so values above 127 turn negative: counter 300
        // gives 44, counter 200 gives -56.
        byte counter = (byte) (this.counter.getAndIncrement() % 256);
        UploadLocationMessage msg = MessageUtil.defaultArgsLocationMessage(service, latitude, longitude, epochTimeMs, timeToLiveSeconds, successCriteria, properties);
        msg.setMessageCount(counter);
        return sendData(msg.toBytes());
    }

    @Override
    public Future<Result> batchLocations(String service, Iterable<? extends LocationWithTimestamp> locations, SuccessCriteria successCriteria, Map<String, Primitive> properties) {
        // The first location's time is the base; each location carries its seconds from it.
        final List<LocationWithTimestampOffset> batch = new ArrayList<>();
        long baseTimestamp = 0;
        for (LocationWithTimestamp location : locations) {
            // Only the first element sets the base, and an empty input leaves it 0 and sends an
            // empty batch; e.g. times 1000, 1005, 1012 give base 1000 and offsets 0, 5, 12.
            if (batch.isEmpty()) baseTimestamp = location.getTimestampSeconds();
            batch.add(new LocationWithTimestampOffset(location.getLat(), location.getLng(), location.getTimestampSeconds() - baseTimestamp));
        }
        return batchLocations(service, batch, baseTimestamp, successCriteria, properties);
    }

    public Future<Result> batchLocations(final String service,
                                         final Iterable<LocationWithTimestampOffset> batch,
                                         final long baseTimestamp,
                                         final SuccessCriteria successCriteria,
                                         final Map<String, Primitive> properties) {
        final SortedMap<String, Primitive> props = MessageUtil.defaultArgsProperties(service, null, successCriteria, properties);
        // Unlike uploadLocation, this passes the full long counter, not a wrapped byte.
        long counter = this.counter.getAndIncrement();
        return sendData(new UploadBatchLocationMessage(counter, batch, baseTimestamp, props).toBytes());
    }

    private Future<Result> sendData(final ByteBuf data) {
        try {
            channel.write(data.nioBuffer());
            // The buffer is released as soon as its bytes are written, so nothing may use it after
            // this point.
            data.release();
            final Future<Result> resultFuture = Els.INSTANCE.getNetworkExecutor().submit(new Callable<Result>() {
                @Override
                public Result call() {
                    try {
                        ByteBuffer buf = ByteBuffer.allocate(Constant.MAX_UDP_PAYLOAD_BYTES);
                        // Blocks until a reply arrives; a datagram longer than the buffer is cut
                        // short, and only its first byte is used.
                        channel.read(buf);
                        // A first byte that matches no Result code yields null here.
                        return Result.fromResultCode(buf.get(0));
                    } catch (IOException e) { e.printStackTrace(); }
                    return Result.SERVICE_UNREACHABLE;
                }
            });
            return new FutureWrapper<Result>(Result.SERVICE_UNREACHABLE, resultFuture);
        } catch (IOException e) { throw new RuntimeException(e); }
    }
}
