/*
 * Tests for the push connection and its wire format. The first test drives MsgNotifyService with
 * successive start commands while it changes the bound accounts. It then watches the push server
 * that the base class starts: who is logged in, keep-alives, acks, the notification shown, and the
 * versions stored in default preferences. The second test builds the app's Netty pipeline from
 * KitClientInitializer on an EmbeddedChannel. It checks that a written KitPack is framed with a
 * little-endian length and read back whole even when the bytes arrive split.
 */
package com.zalvalor.mobileapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalvalor.mobileapp.activity.MainActivity;
import com.zalvalor.mobileapp.service.MsgNotifyService;
import com.zalvalor.mobileapp.sqlite.PersonDAO;
import com.zalvalor.mobileapp.tcp.KitClientInitializer;
import com.zalvalor.mobileapp.tcp.KitPack;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.socket.SocketChannel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import standin.PushStandIn;

public class PushTest extends AppTestCase {

	@Test
	public void serviceFollowsMasterAndShowsPushedMessage() throws Exception {
		PushStandIn push = m_stand_ins.m_push;
		ServiceController<MsgNotifyService> service = Robolectric.buildService(MsgNotifyService.class).create();
		// startCommand takes flags and a start id; each later call passes a new id.
		service.startCommand(0, 1);
		Thread.sleep(300);
		assertEquals(0, push.m_keep_alives.get());	// no master, no connection

		PersonDAO.PersonInfo yy = bindAccount("yyplayer", 1);
		service.startCommand(0, 2);
		service.startCommand(0, 2);		// a second start close after: still one connection
		waitFor(() -> push.isLoggedIn(yy.m_user_id) && push.m_keep_alives.get() > 0);
		// After another 500 ms the count is still one, so the repeated start opened no second
		// connection.
		Thread.sleep(500);
		assertEquals(1, push.m_keep_alives.get());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_app);
		assertEquals(push.getGatePort(), prefs.getInt("KitGateServerPort", -1));	// from the LBS

		// pushSysMsg returns the business id, which the service's ack must echo together with the
		// user id.
		int business_id = push.pushSysMsg(yy.m_user_id, "Server restarts soon");
		waitFor(() -> push.m_acks.size() == 1);
		assertEquals(business_id, push.m_acks.get(0).m_business_id);
		assertEquals(yy.m_user_id, push.m_acks.get(0).m_uid);
		NotificationManager nm = (NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Server restarts soon", shadowOf(n).getContentText().toString());
		// Tapping the notification opens MainActivity.
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// the subscription refresh stores the server's message versions
		String version = String.valueOf(m_stand_ins.m_data.m_version);
		waitFor(() -> version.equals(prefs.getString("sub_version" + yy.m_user_id, ""))
				&& version.equals(prefs.getString("personalMsg_version" + yy.m_user_id, "")));

		// switching the master reconnects for the new one
		PersonDAO dao = new PersonDAO(m_app);
		PersonDAO.PersonInfo qf = bindAccount("qfplayer", 2);
		// With yyplayer's m_master set to 0 and saved, the next start logs qfplayer in and
		// yyplayer out.
		yy.m_master = 0;
		dao.update(yy);
		service.startCommand(0, 3);
		waitFor(() -> push.isLoggedIn(qf.m_user_id) && !push.isLoggedIn(yy.m_user_id));

		// Once every account is deleted, the next start ends qfplayer's login.
		dao.deleteAll();
		service.startCommand(0, 4);
		waitFor(() -> !push.isLoggedIn(qf.m_user_id));

		// the service stopped: its connection is closed
		PersonDAO.PersonInfo tt = bindAccount("ttplayer", 3);
		service.startCommand(0, 5);
		waitFor(() -> push.isLoggedIn(tt.m_user_id));
		service.destroy();
		waitFor(() -> !push.isLoggedIn(tt.m_user_id));
	}

	/** A pack written through the app's pipeline comes back whole when its frame arrives in pieces. */
	@Test
	public void framingRoundTripAcrossSplitReads() {
		List<KitPack> received = new ArrayList<KitPack>();
		EmbeddedChannel channel = new EmbeddedChannel();
		// A SocketChannel proxy that invokes each call on the embedded channel, so initChannel
		// works on that channel.
		SocketChannel socket = (SocketChannel) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[]{SocketChannel.class}, (proxy, method, args) -> method.invoke(channel, args));
		new KitClientInitializer(new SimpleChannelInboundHandler<KitPack>() {
			@Override
			protected void channelRead0(ChannelHandlerContext ctx, KitPack msg) {
				received.add(msg);
			}
		}).initChannel(socket);

		// Every header field gets a distinct value, including a negative result, so the round trip
		// shows each field in its place.
		KitPack pack = new KitPack();
		pack.m_cmd_type = 4096;
		pack.m_cmd_id = 56;
		pack.m_business_id = 7;
		pack.m_result = -2;
		pack.m_data = "hello".getBytes();
		// A default KitPack is written after the first one, giving a second frame with an empty
		// body.
		channel.writeOutbound(pack, new KitPack());
		ByteBuf out = Unpooled.buffer();
		// Gathers every outbound buffer into one, releasing each buffer after copying it.
		for (ByteBuf b; (b = channel.readOutbound()) != null; b.release())
			out.writeBytes(b);
		// 2 length bytes (little endian, counting themselves), 16 header bytes, the data; then a keep-alive
		assertEquals(23 + 18, out.readableBytes());
		// The first frame is 2 + 16 + 5 = 23 bytes; its length field holds 23 and cmd_type 4096
		// follows as a little-endian int. The second frame starts at offset 23 with length 18.
		assertEquals(23, out.getUnsignedShortLE(0));
		assertEquals(4096, out.getIntLE(2));
		assertEquals(18, out.getUnsignedShortLE(23));

		// The first 1 and 10 bytes leave the 23-byte first frame incomplete, so nothing is decoded
		// yet.
		channel.writeInbound(out.readRetainedSlice(1));
		channel.writeInbound(out.readRetainedSlice(10));
		assertTrue(received.isEmpty());
		// All but the last byte completes the first frame (40 of 41 bytes delivered) but not the
		// second; the final byte completes the second.
		channel.writeInbound(out.readRetainedSlice(out.readableBytes() - 1));
		assertEquals(1, received.size());
		channel.writeInbound(out.readRetainedSlice(1));
		assertEquals(2, received.size());
		KitPack got = received.get(0);
		assertEquals(4096, got.m_cmd_type);
		assertEquals(56, got.m_cmd_id);
		assertEquals(7, got.m_business_id);
		assertEquals(-2, got.m_result);
		assertArrayEquals("hello".getBytes(), got.m_data);
		// The second pack decodes to default values with a zero-length data array.
		assertEquals(0, received.get(1).m_cmd_type);
		assertEquals(0, received.get(1).m_data.length);
		// finish returns false, so no messages were left in the channel's inbound or outbound
		// queues.
		assertFalse(channel.finish());
	}
}
