package com.zalvalor.mobileapp.tcp;

import android.util.Log;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Timer;
import java.util.TimerTask;

public class KitGSClientHandler extends SimpleChannelInboundHandler<KitPack>{
	private KitClient.packReceivedListener m_listener;
	private long m_user_id;
	private ChannelHandlerContext m_ctx = null;
	private Timer m_timer;
	private TimerTask m_timer_task;
	public static final int KEEP_ALIVE_INTERVAL = 50000;
	
	public KitGSClientHandler(KitClient.packReceivedListener listener, long user_id) {
		m_listener = listener;
		m_user_id = user_id;
		m_timer_task = new TimerTask() {
			@Override
			public void run() {
				if(m_ctx != null) {
					Log.d(KitClient.TAG, "Send a keep alive msg to Gate Server");
					KitPack pack = new KitPack();
					m_ctx.writeAndFlush(pack);
				}
			}
		};
	}
	
	@Override
    public void channelActive(ChannelHandlerContext ctx) {
		Log.d(KitClient.TAG, "Gate Server channelActive");
		m_ctx = ctx;
		// login type, gate server login request
        m_listener.sendPack(4097, 3, ctx);
        startKeepAlive();
    }
	
	@Override
    public void channelInactive(ChannelHandlerContext ctx) {
		Log.d(KitClient.TAG, "Gate Server channelInactive");
		terminateKeepAlive();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, KitPack msg) throws Exception {
    	System.err.println("PackRecived:" + msg.m_cmd_type + msg.m_cmd_id);
        m_listener.packReceived(msg, ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        ctx.close();
    }
    
    // The timer's thread starts only once connected, and channelInactive cancels it.
    private void startKeepAlive() {
    	m_timer = new Timer();
    	m_timer.schedule(m_timer_task, 0, KEEP_ALIVE_INTERVAL);
    }
    
    private void terminateKeepAlive() {
    	m_timer.cancel();
    }
}
