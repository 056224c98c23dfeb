/*
 * Tests the video server end to end by launching it as a separate Java process on a folder and
 * talking to it over loopback sockets. Every test calls start, which records the process in a
 * shared field so that stop can kill it after the test. Uploads go to port 8800, displays read
 * from 8801, and the control port 8802 takes an HTTP request. Because the child process needs time
 * to open its ports, connect retries until the server listens.
 */
package dk.lorravo.compute.se2.videoserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the video server in a child JVM, as its users start it, and talks to
 * its ports over loopback.
 */
public class VideoServerTest {
	@Rule
	public TemporaryFolder root = new TemporaryFolder();
	private Process server;

	private Process start(File folder) throws IOException {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The classpath is relative to the working directory, so these tests need to run from the
		// project root; stderr is merged so the startup error can be read from the process output.
		server = new ProcessBuilder(java, "-cp", "target/classes", VideoServer.class.getName(),
				folder.getAbsolutePath()).redirectErrorStream(true).start();
		return server;
	}

	/** Connects to the given port, waiting for the server to listen on it. */
	private Socket connect(int port) throws Exception {
		// Makes at most 101 attempts, 100 ms apart (about 10 seconds), then rethrows the last
		// ConnectException.
		for (int i = 0;; i++) {
			try {
				return new Socket("localhost", port);
			} catch (ConnectException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	private void upload(byte[] video) throws Exception {
		try (Socket socket = connect(8800)) {
			// Closing the socket ends the stream, which the receiver waits for before handing the
			// file on.
			socket.getOutputStream().write(video);
		}
	}

	private byte[] display() throws Exception {
		try (Socket socket = connect(8801)) {
			// Reads until the server closes the connection, so an empty array means nothing was
			// sent.
			return socket.getInputStream().readAllBytes();
		}
	}

	/** Fetches from 8801 until the given video is handed on by the server. */
	private void assertDisplayed(byte[] video) throws Exception {
		byte[] got = display();
		// The file is handed on only after the upload closes, so this polls up to 50 more times
		// (about 5 seconds) before the assertion fails.
		for (int i = 0; i < 50 && !Arrays.equals(got, video); i++) {
			Thread.sleep(100);
			got = display();
		}
		assertArrayEquals(video, got);
	}

	@After
	public void stop() throws Exception {
		if (server != null && server.isAlive()) {
			// Waiting for the process to end keeps the next test's server from starting while this
			// one still holds the ports.
			server.destroyForcibly().waitFor();
		}
	}

	@Test
	public void refusesFolderThatIsNoDirectory() throws Exception {
		Process process = start(new File(root.getRoot(), "missing"));
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(20, TimeUnit.SECONDS));
		assertEquals(1, process.exitValue());
		assertTrue(output, output.contains("VideoServer could not be started in folder"));
	}

	@Test
	public void displayBeforeUploadGetsNoBytes() throws Exception {
		start(root.getRoot());
		assertEquals(0, display().length);
	}

	@Test
	public void uploadsAreStoredInFolderAndLatestIsDisplayed() throws Exception {
		byte[] first = "first video".getBytes(StandardCharsets.UTF_8);
		byte[] second = "the second video".getBytes(StandardCharsets.UTF_8);
		File folder = root.newFolder("videos");
		start(folder);
		upload(first);
		assertDisplayed(first);
		upload(second);
		assertDisplayed(second);
		// Only the given folder may appear under the root, so nothing is written outside it.
		assertArrayEquals(new String[] { "videos" }, root.getRoot().list());
		// Uploads are stored as video1.mp4, video2.mp4 and so on, numbered in upload order.
		assertArrayEquals(first, Files.readAllBytes(new File(folder, "video1.mp4").toPath()));
		assertArrayEquals(second, Files.readAllBytes(new File(folder, "video2.mp4").toPath()));
		assertEquals(2, folder.list().length);
	}

	@Test
	public void controlPortShutsDown() throws Exception {
		Process process = start(root.getRoot());
		String reply;
		try (Socket socket = connect(8802)) {
			OutputStream output = socket.getOutputStream();
			output.write("GET / HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
		assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK"));
		assertTrue(reply, reply.contains("Shutting down video server!"));
		assertTrue(process.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
	}
}
