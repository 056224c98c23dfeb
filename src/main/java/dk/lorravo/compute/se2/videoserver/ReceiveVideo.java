package dk.lorravo.compute.se2.videoserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A ReceiveVideo receives a single video on an accepted connection, stores it
 * in the given file and, once the uploader has closed the connection, hands
 * the file on to the video out handler.
 */
public class ReceiveVideo extends Thread {
	private Socket socket;
	private File file;
	private VideoOutHandler videoOutHandler;

	/**
	 * Constructs a new receiver for the video on the given socket.
	 * 
	 * @param socket
	 *            the accepted connection of the uploader
	 * @param file
	 *            the file the video is stored in
	 * @param videoOutHandler
	 *            the handler the finished file is handed on to
	 */
	public ReceiveVideo(Socket socket, File file, VideoOutHandler videoOutHandler) {
		this.socket = socket;
		this.file = file;
		this.videoOutHandler = videoOutHandler;
	}

	/**
	 * Store every byte sent until the uploader closes the connection, then hand
	 * the file on.
	 */
	public void run() {
		try {
			InputStream input = socket.getInputStream();
			OutputStream output = new FileOutputStream(file);
			input.transferTo(output);
			output.close();
			socket.close();
			videoOutHandler.newFile(file);
		} catch (IOException e) {
			System.out.println("IOException occurred");
		}
	}
}
