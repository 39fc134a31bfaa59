/*
 * Tests that tapping a Kewego video component resolves its link through the API at
 * MozzoConsts.kewegoApiURL. When a KewegoApiServer serves a temporary folder, the video view gets
 * the stream URL for the link's id. When nothing listens, the reader shows the NO_CONNEXION dialog
 * and leaves no component active. Each test points the static API URL at its own port and tearDown
 * restores it, so setUp, the test and tearDown must run in that order.
 */
package com.melvarex.mozzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.melvarex.mozzo.stubs.KewegoApiServer;
import com.melvarex.mozzo.views.MozzoRealVideoView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MozzoKewegoVideoTest {

	/**
	 * Captured when JUnit builds the test instance, before the test rewrites the static URL, so
	 * tearDown can put the original back.
	 */
	private final String apiURL = MozzoConsts.kewegoApiURL;
	private KewegoApiServer server;

	@Before
	public void setUp() throws Exception {
		// Cleared so a video view left by an earlier test cannot satisfy this test's assertions.
		MozzoRealVideoView.instance = null;
		MozzoConsts.kewegoKey = "mozzo-test";
		// The single component sits at X 100 to 400 and Y 100 to 300, and its link carries the id
		// abc123 that the first test expects as a file name.
		MozzoTestContent.writeContent("kw", "{\"000\":{\"Components\":[" + MozzoTestContent.component("kw", "Video", "video",
				"{\"X\":100,\"Y\":100,\"Width\":300,\"Height\":200}",
				"{\"Platform\":\"Kewego\",\"Link\":\"http://www.kewego.com/video/abc123.html\"}") + "]}}");
	}

	@After
	public void tearDown() {
		MozzoReaderLauncher.stop();
		MozzoConsts.kewegoApiURL = apiURL;
		// Only the first test starts a server, so the second leaves this null.
		if (server != null) server.stop();
	}

	@Test
	public void aTapOnAKewegoVideoPlaysTheStreamOfItsSignature() throws Exception {
		File videos = Files.createTempDirectory("videos").toFile();
		Files.write(new File(videos, "abc123.mp4").toPath(), new byte[] {0, 0, 0, 24});
		// Port 0 lets the system pick a free port, which getPort reads back for the URL.
		server = new KewegoApiServer(0, videos);
		server.start();
		MozzoConsts.kewegoApiURL = "http://127.0.0.1:" + server.getPort();

		MozzoReaderActivity activity = MozzoReaderLauncher.start(MozzoReaderActivityTest.intent(true).putExtra("contentId", "kw"));
		MozzoReaderLauncher.tapPage(activity, 250, 200);

		assertEquals("http://127.0.0.1:" + server.getPort() + "/videos/abc123.mp4",
				shadowOf(MozzoRealVideoView.instance.video).getVideoURIString());
	}

	@Test
	public void anUnreachableApiShowsTheConnexionDialogAndClosesTheVideo() throws Exception {
		// Binding port 0 and closing the socket gives a port known to have been free a moment ago,
		// so the API call finds nothing listening.
		ServerSocket socket = new ServerSocket(0);
		MozzoConsts.kewegoApiURL = "http://127.0.0.1:" + socket.getLocalPort();
		socket.close();

		MozzoReaderActivity activity = MozzoReaderLauncher.start(MozzoReaderActivityTest.intent(true).putExtra("contentId", "kw"));
		MozzoReaderLauncher.tapPage(activity, 250, 200);

		assertNotNull(shadowOf(activity).getDialogById(MozzoConsts.NO_CONNEXION));
		assertTrue(activity.controller.magView.activatedComponent.isEmpty());
		// The page still turns after the failure, which shows the reader is not blocked.
		MozzoReaderLauncher.swipe(activity, "left");
		assertEquals(1, activity.controller.magView.currentPage);
	}
}
