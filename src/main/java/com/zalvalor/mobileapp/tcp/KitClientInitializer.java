package com.zalvalor.mobileapp.tcp;

import com.zalvalor.common.utils.network.Net16bitsPrepender;
import com.zalvalor.common.utils.network.Net16bitsPrependerDecoder;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;

import java.nio.ByteOrder;

public class KitClientInitializer extends ChannelInitializer<SocketChannel> {
	private SimpleChannelInboundHandler<KitPack> m_last_handler;
	
	public KitClientInitializer(SimpleChannelInboundHandler<KitPack> handler) {
		m_last_handler = handler;
	}
	
    @Override
    public void initChannel(SocketChannel ch) {
        ChannelPipeline pipeline = ch.pipeline();

        // Length-prefix framing and pack decoder
        pipeline.addLast(new Net16bitsPrependerDecoder(ByteOrder.LITTLE_ENDIAN));
        pipeline.addLast(new Net16bitsPrepender(ByteOrder.LITTLE_ENDIAN));
        pipeline.addLast(new KitPackDecoder(ByteOrder.LITTLE_ENDIAN));
        // Encoder
        pipeline.addLast(new KitPackEncoder(ByteOrder.LITTLE_ENDIAN));
        
        // and then business logic.
        pipeline.addLast(m_last_handler);
    }
}
