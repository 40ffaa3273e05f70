package com.zalvalor.common.utils.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.ByteOrder;

/**
 * Puts a 16-bit length before each outgoing frame; the length counts the two length bytes
 * themselves, as Net16bitsPrependerDecoder expects.
 */
public class Net16bitsPrepender extends MessageToByteEncoder<ByteBuf> {

    private ByteOrder m_order;

    public Net16bitsPrepender(final ByteOrder order)
    {
        m_order = order;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out)
    {
        // 8 payload bytes are sent with a length of 10.
        out.order(m_order).writeShort(msg.readableBytes() + 2);
        out.writeBytes(msg);
    }
}
