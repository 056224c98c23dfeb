package dk.lorravo.compute.se2.videoserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

/**
 * In this class a single video server is being built. A video server can handle two
 * connections simultaneously. One for input of video streams, and one for output of 
 * video streams. A connection to the control port shuts the server down.
 */
public class VideoServer {
	private static final String FOLDER = "tmp";
	public static final String VIDEO_FILE_NAME_PREFIX = "video";
	public static final String VIDEO_FILE_NAME_SUFFIX = "mp4";
	private static final int VIDEO_CTRL_PORT = 8802;


	public static void main(String[] args) {
		String name = FOLDER;

		if (args.length == 1) {
			name = args[0];
		}

		VideoOutHandler videoOutHandler = null;
		VideoInHandler videoInHandler = null;
		
		File folder = new File(name);

		if (folder != null && folder.isDirectory()) {
			videoOutHandler = new VideoOutHandler();
			videoInHandler = new VideoInHandler(folder, videoOutHandler);

			videoOutHandler.start();
			videoInHandler.start();

			System.out.println("VideoServer started in folder " + folder.getAbsolutePath());
		} else {
			System.out.println("VideoServer could not be started in folder " + name);
			System.exit(1);
		}

		ServerSocket serverSocket = null;
		Socket socket = null;

		try {
			serverSocket = new ServerSocket(VIDEO_CTRL_PORT);
			socket = serverSocket.accept();

			InputStream input = socket.getInputStream();
			byte[] buffer = new byte[1024];
			input.read(buffer);

			String content = "<html><body><h1>Shutting down video server!</h1></body></html>\r\n";
			String header = "HTTP/1.1 200 OK\r\n" + "Server: Jordan's simple video server\r\n" + "Date: " + new Date()
					+ "\r\n" + "Content-Type: text/html\r\n" + "Content-Length: " + content.length() + "\r\n"
					+ "Last-Modified: " + new Date(folder.lastModified()) + "\r\n" + "Connection: keep-alive\r\n"
					+ "Accept-Ranges: bytes\r\n" + "\r\n";
			String reply = header + content;
			OutputStream output = socket.getOutputStream();

			output.write(reply.getBytes());
		} catch (IOException e) {
			System.out.println("IOException occurred");
		} finally {
			videoOutHandler.abort();
			videoInHandler.abort();

			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException e) {
					System.out.println("IOException occurred");
				}
			}

			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					System.out.println("IOException occurred");
				}
			}

			// To give other classes the possibility to finish in an orderly way
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
			}
			System.out.println("VideoServer on folder " + folder.getAbsolutePath() + " terminated");
			System.exit(0);
		}

	}

}
