package com.zalvalor.mobileapp.tcp;

import android.util.Log;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * Handler of the LBS connection. Once connected it sends the LBS request; the answer, carrying the
 * gate server addresses, goes to the listener, which closes the channel. No keep-alive is sent.
 */
public class KitLBSClientHandler extends SimpleChannelInboundHandler<KitPack>{
	private KitClient.packReceivedListener m_listener;
	private long m_user_id;
	
	public KitLBSClientHandler(KitClient.packReceivedListener listener, long user_id) {
		m_listener = listener;
		m_user_id = user_id;
	}
	
	@Override
    public void channelActive(ChannelHandlerContext ctx) {
		Log.d(KitClient.TAG, "LBS Server channelActive");
		// login type, LBS request
        m_listener.sendPack(4097, 1, ctx);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, KitPack msg) throws Exception {
        m_listener.packReceived(msg, ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        ctx.close();
    }
}
