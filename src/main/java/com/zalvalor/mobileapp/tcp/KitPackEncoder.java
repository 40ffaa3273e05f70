package com.zalvalor.mobileapp.tcp;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.ByteOrder;

/**
 * Writes a KitPack as the four header ints in the given byte order followed by the data. The
 * length prefix is added after this by Net16bitsPrepender.
 */
public class KitPackEncoder extends MessageToByteEncoder<KitPack> {

	private ByteOrder m_order;

	public KitPackEncoder(final ByteOrder order) {
		m_order = order;
	}

	@Override
	protected void encode(ChannelHandlerContext ctx, KitPack msg, ByteBuf out) {
		ByteBuf buf = out.order(m_order);
		buf.writeInt(msg.m_cmd_type);
		buf.writeInt(msg.m_cmd_id);
		buf.writeInt(msg.m_business_id);
		buf.writeInt(msg.m_result);
		buf.writeBytes(msg.m_data);
	}
}
