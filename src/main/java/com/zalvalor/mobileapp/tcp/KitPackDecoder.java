package com.zalvalor.mobileapp.tcp;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.nio.ByteOrder;
import java.util.List;

/**
 * Turns one frame, already split off by Net16bitsPrependerDecoder, into a KitPack. The frame holds
 * cmd_type, cmd_id, business_id and result as 4-byte ints in the given byte order; the rest of
 * the frame is the data.
 */
public class KitPackDecoder extends MessageToMessageDecoder<ByteBuf> {

	private ByteOrder m_order;

	public KitPackDecoder(final ByteOrder order) {
		m_order = order;
	}

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) {
		ByteBuf in = msg.order(m_order);
		KitPack pack = new KitPack();
		pack.m_cmd_type = in.readInt();
		pack.m_cmd_id = in.readInt();
		pack.m_business_id = in.readInt();
		pack.m_result = in.readInt();
		pack.m_data = new byte[in.readableBytes()];
		in.readBytes(pack.m_data);
		out.add(pack);
	}
}
