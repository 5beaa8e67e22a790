package com.calvibex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.calvibex.host.Host;
import com.calvibex.model.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2 sign in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	@Before
	public void setUp() throws Exception {
		Host.prepare();
		Host.startServer();
	}

	@After
	public void tearDown() {
		Host.stopServer();
	}

	@Test
	public void signInOpensTabs() throws Exception {
		HallTabActivity hall = Host.signIn();
		assertNotNull(hall);
		assertEquals(Host.USER, UserInfo.username);
		assertNotNull(UserInfo.cookie);
	}
}
