/*
 * Splits an inbound Netty byte stream into frames, each led by an unsigned 16-bit length that
 * counts its own two bytes. The byte order is big-endian by default or comes from the constructor.
 */
package com.zalvalor.common.utils.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.nio.ByteOrder;
import java.util.List;

public class Net16bitsPrependerDecoder extends ByteToMessageDecoder {

    private ByteOrder m_order;

    public Net16bitsPrependerDecoder()
    {
        m_order = ByteOrder.BIG_ENDIAN;
    }

    public Net16bitsPrependerDecoder(final ByteOrder order)
    {
        m_order = order;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out)
    {
        if (in.isReadable() == false) {
            return;
        }
        if (in.readableBytes() < 2) {
            return;
        }

        in.markReaderIndex();
        final int dataLength = in.order(m_order).readUnsignedShort();
        // The header value includes itself, so a value of 10 means 8 payload bytes. Until they all
        // arrive, the reader index rewinds to the mark and decoding waits for more input.
        if (in.readableBytes() < dataLength - 2) {
            in.resetReaderIndex();
            return;
        }

        out.add(in.readBytes(dataLength - 2));
    }
}
