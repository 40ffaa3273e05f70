package com.zalvalor.mobileapp.tcp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zalvalor.common.global.GlobalConfig;
import com.zalvalor.common.utils.SystemUtility;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kit.mt.KitMt;
import kit.pb.client.ClientProtoBuf;

public class KitClient {
    public static final String TAG = "KitClient";
    public static final String HOST = GlobalConfig.KIT_LBS_IP;
    public static final int PORT = GlobalConfig.KIT_LBS_PORT;
    public static final int AppCat = 100;
    
    public interface messageRecieved {
    	public void msgRecieved(String msg);
    }
    
    public interface packReceivedListener {
    	public void packReceived(KitPack pack, ChannelHandlerContext ctx) throws InvalidProtocolBufferException;
    	public void sendPack(int cmd_type, int cmd_id, ChannelHandlerContext ctx);
    }
    
    class ActionAfterPackReceived implements packReceivedListener {
    	public void packReceived(KitPack pack, ChannelHandlerContext ctx) throws InvalidProtocolBufferException {
    		switch(pack.m_cmd_type){
    		case 0:	// keep alive
        		Log.d(TAG, "Got a keep alive msg from gate server");
        		break;
    		case 4096:	// server message
    			dealWithServerMsg(pack, ctx);
    			break;
    		case 4097:	// login
    			dealWithLoginMsg(pack, ctx);
    			break;
    		}
    	}
    	
    	public void sendPack(int cmd_type, int cmd_id, ChannelHandlerContext ctx) {
    		switch(cmd_type){
    		case 4097:	// login
    			sendLoginMsg(cmd_id, ctx);
    			break;
    		}
    	}
    	
    	private void dealWithLoginMsg(KitPack pack, ChannelHandlerContext ctx)  throws InvalidProtocolBufferException {
    		switch(pack.m_cmd_id){
        	case 2:	// gate server addresses from LBS
        		KitMt.MtSvrAddrS2C info = KitMt.MtSvrAddrS2C.parseFrom(pack.m_data);
        		int addr_count = info.getAddrsCount();
        		if(addr_count == 0) ctx.close();
        		else {
        			Random random=new Random(System.currentTimeMillis());
        			int rand_num = Math.abs(random.nextInt())%addr_count;
        			KitMt.MtSvrAddr gs_host = info.getAddrs(rand_num);
        			m_gate_ip = gs_host.getStrip();
    				m_gate_port = gs_host.getPort();
    				Log.i(TAG, "Got a gate server ip(" + m_gate_ip + "),port(" + m_gate_port + ") from LBS");
    				ctx.close();
    				saveDefaultGSInfo();
        		}
        			
        		break;
        	case 4:	// gate server login result
    			switch(pack.m_result){
    			case 0:
    				Log.i(TAG, m_user_id + " has logged in kit Gate Server");
    				break;
    			default:
    				Log.e(TAG, m_user_id + " failed logged in kit Gate Server");
    			}
    			break;
    		}
    	}
    	
    	private void dealWithServerMsg(KitPack pack, ChannelHandlerContext ctx) throws InvalidProtocolBufferException {
    		switch(pack.m_cmd_id) {
    		case 56:	// system message broadcast
    			KitMt.MtSysMsg info = KitMt.MtSysMsg.parseFrom(pack.m_data);
    			Log.d(TAG, "Got a msg from server: " + info.getContent());
    			// send feedback to server
				KitPack res_pack = new KitPack();
				res_pack.m_cmd_type = 4096;
				res_pack.m_cmd_id = 57;
				res_pack.m_business_id = pack.m_business_id;
				res_pack.m_result = 0;
				ctx.writeAndFlush(res_pack);
				
				// notify activity to show new message
    			m_msg_listener.msgRecieved(info.getContent());
    			break;
    		}
    	}
    	
    	private void sendLoginMsg(int cmd_id, ChannelHandlerContext ctx) {
    		switch(cmd_id) {
    		case 1:	// LBS request
    			KitPack a_pack = new KitPack();
    			a_pack.m_cmd_type = 4097;
    			a_pack.m_cmd_id = 1;
    			ClientProtoBuf.LoginRequestC2S lbs_request = ClientProtoBuf.LoginRequestC2S.newBuilder().setAppCat(AppCat).setAccount(String.valueOf(m_user_id)).setClientVersion(m_version).build();
		        a_pack.m_data = lbs_request.toByteArray();
		        ctx.writeAndFlush(a_pack);
    			break;
    		case 3:	// gate server login request
    			KitPack login_pack = new KitPack();
    			login_pack.m_cmd_type = 4097;
    			login_pack.m_cmd_id = 3;
    			int key=(int) m_user_id^(int) m_user_id>>11;
				KitMt.MtLoginC2S login_info = KitMt.MtLoginC2S.newBuilder().setUid((int)m_user_id).setKey(key).setAppcat(AppCat).setClientVersion(m_version).setDevice(1).build();
				login_pack.m_data = login_info.toByteArray();
				ctx.writeAndFlush(login_pack);
    			break;
    		}
    	}

        
    }
    
    private static final String KitGateServerIp = "KitGateServerIp";
    private static final String KitGateServerPort = "KitGateServerPort";
	private Lock lock = new ReentrantLock();
	private boolean close_flag;
	
    private String m_gate_ip = GlobalConfig.DEBUG?"222.73.69.122":null;
    private int m_gate_port = GlobalConfig.DEBUG?9080:-1;
    
    private Channel m_channel;
    private long m_user_id;
    private packReceivedListener m_listener;
    private String m_version;
    private Context m_context;
    private messageRecieved m_msg_listener;
    
    public KitClient(Context context, long user_id) {
        Log.d(TAG, "KitClient \ufffd\ufffd\u02bc\ufffd\ufffd"+String.valueOf(user_id));
    	m_context = context;
    	close_flag = false;
    	m_user_id = user_id;
    	m_listener = new ActionAfterPackReceived();
    	m_version = SystemUtility.getVersionName(context);
    	
    	getDefaultGSInfo(); // read in ip and port from local
    	
    	// the context must implement messageRecieved
        try {
        	m_msg_listener = (messageRecieved)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(" must implement NoticeDialogListener");
        }
    }
    
    private void getDefaultGSInfo() {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
    	m_gate_ip = settings.getString(KitGateServerIp, "");
    	m_gate_port = settings.getInt(KitGateServerPort, -1);
    }
    
    private void saveDefaultGSInfo() {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KitGateServerIp, m_gate_ip);
        editor.putInt(KitGateServerPort, m_gate_port);

        editor.commit();
    }
    
    public long getUserID() {
    	return m_user_id;
    }
    
    public void connect2Kit() {
    	try {
			getGateServer();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	try {
			if(m_gate_ip != null && m_gate_port != -1)
				connectGateServer();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public void closeConnection() {
    	lock.lock();
    	try {
    		close_flag = true;
        	if(m_channel != null)
        		m_channel.close();
		} finally {
            lock.unlock();
        }
    }
    
    private void getGateServer() throws Exception {
        // Configure the client.
        EventLoopGroup group = new NioEventLoopGroup();
        try {
            Bootstrap b = new Bootstrap();
            b.group(group)
             .channel(NioSocketChannel.class)
             .option(ChannelOption.TCP_NODELAY, true)
             .handler(new KitClientInitializer(new KitLBSClientHandler(m_listener, m_user_id)));

            // Start the client.
            Log.d(TAG, m_user_id + "start to connect kit LBS server");
            ChannelFuture f = b.connect(HOST, PORT).sync();
            lock.lock();
            try {
                m_channel = f.channel();
                if(close_flag) {
                	m_channel.close();
                }
			} finally {
                lock.unlock();
            }

            // Wait until the connection is closed.
            f.channel().closeFuture().sync();
            m_channel = null;
            Log.d(TAG, m_user_id + "disconnected with kit LBS server");
        } finally {
            // Shut down the event loop to terminate all threads.
            group.shutdownGracefully();
        }
    }
    
    private void connectGateServer() throws Exception {
    	if(m_gate_ip == null || m_gate_ip == "" || m_gate_port == -1) return;
        // Configure the client.
        EventLoopGroup group = new NioEventLoopGroup();
        while(!close_flag) {
            try {
                Bootstrap b = new Bootstrap();
                b.group(group)
                 .channel(NioSocketChannel.class)
                 .option(ChannelOption.TCP_NODELAY, true)
                 .handler(new KitClientInitializer(new KitGSClientHandler(m_listener, m_user_id)));

                // Start the client.
                Log.i(TAG, m_user_id + "start to connect kit Gate server, ip=" + m_gate_ip + ";port=" + String.valueOf(m_gate_port));
                ChannelFuture f = b.connect(m_gate_ip, m_gate_port).sync();
                
                lock.lock();
                try {
                	m_channel = f.channel();
                	if(close_flag) {
                		m_channel.close();
                		Log.i(TAG, m_user_id + " need to be disconnected from server.");
                		break;
                	}
				} finally {
                    lock.unlock();
                }
                

                // Wait until the connection is closed.
                f.channel().closeFuture().sync();
                lock.lock();
                try {
                	m_channel = null;
				} finally {
                    lock.unlock();
                }
            } catch(Exception e) {
            	e.printStackTrace();
            } finally {
                Log.i(TAG, m_user_id + "disconnected with kit Gate server, sleep 10 seconds and reconnect");
                Thread.sleep(10000);
            }
        }
        group.shutdownGracefully();
    }
}
