/*
 * Checks two app-wide behaviours. The first is the toast the connectivity broadcast gives for a
 * connected, a disconnected and a missing network. The second is UserInfoXmlManager's user list
 * with its single master, including the XML file it writes to external storage.
 */
package com.zalvalor.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.zalvalor.common.global.UserInfoXmlManager;
import com.zalvalor.common.global.UserInfoXmlManager.UserInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

public class ReceiverAndUserInfoTest extends AppTestCase {

	@Test
	public void connectivityBroadcastToasts() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) m_app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With Robolectric's default active network the broadcast reports a connection.
		m_app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> m_app.getString(R.string.network_connected).equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		m_app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> m_app.getString(R.string.network_not_available).equals(ShadowToast.getTextOfLatestToast()));
		// Clearing the toasts is needed because the next expected text equals the previous one.
		// Otherwise the wait would succeed at once, before the null case had run.
		ShadowToast.reset();
		// A null active network counts as unavailable, just as a disconnected one does.
		shadowOf(cm).setActiveNetworkInfo(null);
		m_app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> m_app.getString(R.string.network_not_available).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void userInfoXmlKeepsUsersAndMaster() throws Exception {
		assertTrue(UserInfoXmlManager.getUserInfoList().isEmpty());
		assertTrue(UserInfoXmlManager.addUser(new UserInfo("alice", true)));
		assertTrue(UserInfoXmlManager.addUser(new UserInfo("bob")));
		assertTrue(UserInfoXmlManager.addUser(new UserInfo("carol")));
		// A second bob is refused by name even though it asks to be master, and alice stays
		// master.
		assertFalse(UserInfoXmlManager.addUser(new UserInfo("bob", true)));
		assertEquals("alice", UserInfoXmlManager.getMaster().user_name);

		// switchMaster takes a list index: 2 is carol, while 3 is past the end of the three-user
		// list and fails.
		assertTrue(UserInfoXmlManager.switchMaster(2));
		assertEquals("carol", UserInfoXmlManager.getMaster().user_name);
		assertFalse(UserInfoXmlManager.switchMaster(3));
		assertTrue(UserInfoXmlManager.deleteUser(2));	// the master goes: the first becomes master
		assertEquals("alice", UserInfoXmlManager.getMaster().user_name);
		// After the delete only indexes 0 and 1 exist, so deleting index 2 again fails.
		assertFalse(UserInfoXmlManager.deleteUser(2));

		File file = new File(Environment.getExternalStorageDirectory(), "QfAppData/UserInfo.xml");
		// Reparsing the written file shows that both the order and the master flags were
		// persisted.
		List<UserInfo> read = UserInfoXmlManager.parse(new FileInputStream(file));
		assertEquals(2, read.size());
		assertEquals("alice", read.get(0).user_name);
		assertTrue(read.get(0).master);
		assertEquals("bob", read.get(1).user_name);
		assertFalse(read.get(1).master);
	}
}
