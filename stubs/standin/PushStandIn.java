// Stand-in for the push server (LBS and gate), which cannot be reached here, for running and
// testing the app. The LBS port answers the LBS request (4097/1) with the gate's loopback address
// (4097/2); the gate port accepts logins (4097/3 -> 4097/4), answers keep-alives, records
// acknowledgements (4096/57) and pushes system messages (4096/56) to logged-in users. It speaks
// the app's own frames, through KitClientInitializer.
package standin;

import com.zalvalor.mobileapp.tcp.KitClientInitializer;
import com.zalvalor.mobileapp.tcp.KitPack;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kit.mt.KitMt;

/**
 * Runs two Netty servers on loopback that share one event loop group, both framed by
 * KitClientInitializer. A client asks the LBS port for the gate's address, then logs in on the
 * gate port with a key equal to uid ^ (uid >> 11); for example, uid 4096 needs key 4098. A
 * matching login maps the uid and its channel both ways, so pushSysMsg can reach the user and acks
 * name their sender (0 when the channel never logged in). Closing the channel drops the mapping.
 * Keep-alives (type 0) are counted and answered with a new KitPack.
 */
public class PushStandIn {
	public static final int DEFAULT_LBS_PORT = 18803;
	public static final int DEFAULT_GATE_PORT = 18804;
	public static final int LOGIN_FAILED = 1;

	// an acknowledgement (4096/57) of a pushed message
	public static class Ack {
		public long m_uid;
		public int m_business_id;
		public int m_result;
	}

	public final List<Ack> m_acks = new CopyOnWriteArrayList<Ack>();
	public final AtomicInteger m_keep_alives = new AtomicInteger();

	private final EventLoopGroup m_group = new NioEventLoopGroup();
	private final Channel m_lbs;
	private final Channel m_gate;
	// the gate connection of each logged-in user
	private final Map<Long, Channel> m_users = new ConcurrentHashMap<Long, Channel>();
	private final Map<Channel, Long> m_uids = new ConcurrentHashMap<Channel, Long>();
	private final AtomicInteger m_business_id = new AtomicInteger();

	public PushStandIn(int lbs_port, int gate_port) throws InterruptedException {
		m_gate = bind(gate_port, new GateHandler());
		m_lbs = bind(lbs_port, new LbsHandler());
	}

	private Channel bind(int port, SimpleChannelInboundHandler<KitPack> handler) throws InterruptedException {
		ServerBootstrap b = new ServerBootstrap();
		b.group(m_group)
		 .channel(NioServerSocketChannel.class)
		 .childHandler(new KitClientInitializer(handler));
		return b.bind(InetAddress.getLoopbackAddress(), port).sync().channel();
	}

	public int getLbsPort() {
		return ((InetSocketAddress) m_lbs.localAddress()).getPort();
	}

	public int getGatePort() {
		return ((InetSocketAddress) m_gate.localAddress()).getPort();
	}

	public boolean isLoggedIn(long uid) {
		return m_users.containsKey(uid);
	}

	// Sends a system message to the user; gives its business id, or -1 when the user is not logged in.
	public int pushSysMsg(long uid, String content) {
		Channel channel = m_users.get(uid);
		if (channel == null)
			return -1;
		KitPack pack = new KitPack();
		pack.m_cmd_type = 4096;
		pack.m_cmd_id = 56;
		pack.m_business_id = m_business_id.incrementAndGet();
		pack.m_data = KitMt.MtSysMsg.newBuilder().setContent(content).build().toByteArray();
		channel.writeAndFlush(pack);
		return pack.m_business_id;
	}

	public void stop() {
		m_lbs.close().syncUninterruptibly();
		m_gate.close().syncUninterruptibly();
		m_group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
	}

	@ChannelHandler.Sharable
	private class LbsHandler extends SimpleChannelInboundHandler<KitPack> {
		@Override
		protected void channelRead0(ChannelHandlerContext ctx, KitPack msg) {
			if (msg.m_cmd_type != 4097 || msg.m_cmd_id != 1)
				return;
			KitPack pack = new KitPack();
			pack.m_cmd_type = 4097;
			pack.m_cmd_id = 2;
			pack.m_business_id = msg.m_business_id;
			KitMt.MtSvrAddr addr = KitMt.MtSvrAddr.newBuilder()
					.setStrip(InetAddress.getLoopbackAddress().getHostAddress()).setPort(getGatePort()).build();
			pack.m_data = KitMt.MtSvrAddrS2C.newBuilder().addAddrs(addr).build().toByteArray();
			ctx.writeAndFlush(pack);
		}
	}

	@ChannelHandler.Sharable
	private class GateHandler extends SimpleChannelInboundHandler<KitPack> {
		@Override
		protected void channelRead0(ChannelHandlerContext ctx, KitPack msg) throws Exception {
			if (msg.m_cmd_type == 0) {
				m_keep_alives.incrementAndGet();
				ctx.writeAndFlush(new KitPack());
			} else if (msg.m_cmd_type == 4097 && msg.m_cmd_id == 3) {
				KitMt.MtLoginC2S login = KitMt.MtLoginC2S.parseFrom(msg.m_data);
				int uid = login.getUid();
				KitPack pack = new KitPack();
				pack.m_cmd_type = 4097;
				pack.m_cmd_id = 4;
				pack.m_business_id = msg.m_business_id;
				pack.m_result = login.getKey() == (uid ^ (uid >> 11)) ? 0 : LOGIN_FAILED;
				if (pack.m_result == 0) {
					m_users.put((long) uid, ctx.channel());
					m_uids.put(ctx.channel(), (long) uid);
				}
				ctx.writeAndFlush(pack);
			} else if (msg.m_cmd_type == 4096 && msg.m_cmd_id == 57) {
				Ack ack = new Ack();
				Long uid = m_uids.get(ctx.channel());
				ack.m_uid = uid == null ? 0 : uid;
				ack.m_business_id = msg.m_business_id;
				ack.m_result = msg.m_result;
				m_acks.add(ack);
			}
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) {
			Long uid = m_uids.remove(ctx.channel());
			if (uid != null)
				m_users.remove(uid, ctx.channel());
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			cause.printStackTrace();
			ctx.close();
		}
	}
}
