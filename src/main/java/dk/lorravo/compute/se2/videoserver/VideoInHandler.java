package dk.lorravo.compute.se2.videoserver;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A VideoInHandler is responsible for listening for knocks on a given port,
 * accepting them and subsequently start a subthread to handle the incoming
 * video. Each incoming connection is handled in a single connection done within
 * a subthread. Each recorded video is both stored in the given folder as well
 * as transmitted to the connected video display handler.
 */
public class VideoInHandler extends Thread {
	private final int VIDEO_IN_PORT = 8800;
	private volatile boolean stopped;
	private volatile ServerSocket server;
	private File folder;
	private int count;
	private Socket socket;
	private VideoOutHandler videoOutHandler;

	/**
	 * Constructs a new video in handler using the given folder and the given
	 * video display handler.
	 * 
	 * @param folder
	 *            a non-null folder
	 * @param videoOutHandler
	 *            a non-null videoOutHandler
	 */
	public VideoInHandler(File folder, VideoOutHandler videoOutHandler) {
		assert(folder != null && folder.isDirectory());
		this.folder = folder;
		this.count = 0;
		this.stopped = false;
		this.videoOutHandler = videoOutHandler;
		this.socket = null;
	}

	/**
	 * Let this video in handler start listening to the given port for incoming
	 * videos. Each accepted connection is handled in a new subthread.
	 */
	public void run() {
		try {
			server = new ServerSocket(VIDEO_IN_PORT);
			while (!stopped) {
				this.socket = server.accept();

				String name = VideoServer.VIDEO_FILE_NAME_PREFIX + (++count) + "."
						+ VideoServer.VIDEO_FILE_NAME_SUFFIX;
				File file = new File(folder, name);

				if (file != null) {
					ReceiveVideo receiver = new ReceiveVideo(socket, file, videoOutHandler);
					receiver.start();
				}
			}
		} catch (IOException e) {
			if (!stopped) {
				System.out.println("IOException occurred");
			}
		} finally {
			abort();
		}

	}

	/**
	 * Abort this video in handler.
	 */
	synchronized void abort() {
		stopped = true;
		try {
			if (server != null) {
				server.close();
			}
		} catch (IOException e) {
			System.out.println("IOException occurred");
		}
	}

}
