package dk.lorravo.compute.se2.videoserver;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Sends the latest received video to each display that connects.
 * 
 * For some discussion of the associated functionality, see also the class-header
 * of VideoInHandler.
 */
public class VideoOutHandler extends Thread {
	private final int VIDEO_OUT_PORT = 8801;
	private volatile boolean stopped;
	private volatile File latest=null;
	private volatile ServerSocket server;

	/**
	 * Construct a new video out handler.
	 * Start the thread by calling the method start()
	 */
	public VideoOutHandler() {
		this.stopped = false;
	}
	
	@Override
	public void run() {
		try {
			server = new ServerSocket(VIDEO_OUT_PORT);
		} catch (IOException e) {
			System.out.println("IOException occurred");
			this.stopped = true;
			return;
		}
		
		while(!stopped) {
			Socket socket = null;
			try {
				socket = server.accept();
				
				if(latest != null) {
					SendVideo sender = new SendVideo(socket, latest);
					sender.start();
				} else {
					socket.close();
				}
				
			} catch (IOException e) {
				if (!stopped) {
					System.out.println("IOException occurred");
				}
			}
		}
		
		try {
			server.close();
		} catch (IOException e) {
			System.out.println("IOException occurred");
		}
		
	}
	
	/**
	 * Set a new latest file, which is sent to displays connecting afterwards.
	 * Null, non-regular or unreadable files are ignored.
	 * @param latest the new latest file
	 */
	public synchronized void newFile(File latest) {
		if(latest != null && latest.isFile() && latest.canRead()) {
			this.latest = latest;
		}
	}

	/**
	 * Abort this video out handler. The server port is closed once the
	 * accept loop ends.
	 */
	public void abort() {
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
