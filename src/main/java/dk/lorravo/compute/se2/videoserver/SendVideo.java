package dk.lorravo.compute.se2.videoserver;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

/**
 * A SendVideo sends a single video file to a connected display and closes the
 * connection, so the display reads to the end of the stream.
 */
public class SendVideo extends Thread {
	private Socket socket;
	private File file;

	/**
	 * Constructs a new sender of the given file on the given socket.
	 * 
	 * @param socket
	 *            the accepted connection of the display
	 * @param file
	 *            the video file to send
	 */
	public SendVideo(Socket socket, File file) {
		this.socket = socket;
		this.file = file;
	}

	/**
	 * Write the whole file to the display and close the connection.
	 */
	public void run() {
		try {
			Files.copy(file.toPath(), socket.getOutputStream());
			socket.close();
		} catch (IOException e) {
			System.out.println("IOException occurred");
		}
	}
}
