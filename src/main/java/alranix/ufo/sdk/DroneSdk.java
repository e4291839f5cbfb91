/*
 * Holds one process-wide link to the drone. connect resolves the Wi-Fi gateway and, on a fresh
 * thread, opens the video socket, reports the outcome on the main thread, then stays in readFrames
 * decoding frames until the socket fails. That reader, the command executor and the UI share link,
 * lastFrame and recorder. link identifies the live socket, so a reader or command whose socket is
 * no longer link stops quietly, and lost reports each socket's loss once. Snapshots and recordings
 * use only frames already received.
 */
package alranix.ufo.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's link to the drone, which is the gateway of the Wi-Fi network that the phone joined.
 * Video: a TCP link to VIDEO_PORT; the app sends a command a line ("MODE n", "STOP", "FLIP") and the
 * drone streams frames, each a 4-byte big-endian length and a JPEG. Control: a datagram a packet to
 * CONTROL_PORT. Saved photos (.png) and videos (Motion-JPEG .avi, with a .png preview) go to the
 * folder under external storage.
 */
public class DroneSdk {
	public static final int VIDEO_PORT = 7060;
	public static final int CONTROL_PORT = 7070;

	public interface DroneSdkListener {
		void onFrame(Bitmap frame, int width, int height);

		// true when linked, false when linking failed or a ready link was lost or released
		void onSnapshotResult(boolean succ);
	}

	private static final DroneSdk instance = new DroneSdk();

	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * One thread runs every command write, so commands reach the socket in call order and never on
	 * the caller's thread.
	 */
	private final ExecutorService commands = Executors.newSingleThreadExecutor();
	private DroneSdkListener listener;
	private InetAddress drone;
	private volatile Socket link;
	private volatile DatagramSocket control;
	private volatile Bitmap lastFrame;
	private AviWriter recorder;
	private Bitmap recordPreview;
	private File recordFile;
	private File folder;
	private String user = "";
	private String date = "";

	public static DroneSdk getInstance() {
		return instance;
	}

	public void setListener(DroneSdkListener listener) {
		this.listener = listener;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setFolderName(String name) {
		folder = new File(Environment.getExternalStorageDirectory(), name);
	}

	public ArrayList<File> getPhotoFiles() {
		return listFiles("photo", ".png");
	}

	public ArrayList<File> getVideoFiles() {
		return listFiles("video", ".avi");
	}

	public void connect(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		final int gateway = wifi.getDhcpInfo().gateway;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Socket s = new Socket();
				try {
					// DhcpInfo holds the address with its first byte lowest, so 0x0100007f becomes
					// 127.0.0.1.
					drone = InetAddress.getByAddress(new byte[]{(byte) gateway, (byte) (gateway >> 8), (byte) (gateway >> 16), (byte) (gateway >> 24)});
					// Waits at most 2000 ms for the link.
					s.connect(new InetSocketAddress(drone, VIDEO_PORT), 2000);
				} catch (IOException e) {
					close(s);
					report(false);
					return;
				}
				// link is set before report(true) so that isReady already holds when the listener
				// hears of it.
				link = s;
				report(true);
				readFrames(s);
			}
		}).start();
	}

	public boolean isReady() {
		return link != null;
	}

	// 0: 1280x720, 1: 640x480
	public void setSnapshotMode(int mode) {
		send("MODE " + mode);
	}

	// Stops the frames and keeps the link
	public void pause() {
		// Cleared so that a snapshot or recording cannot start from a frame older than the stop.
		lastFrame = null;
		send("STOP");
	}

	public void release() {
		Socket s = link;
		// lost closes the socket; the reader's own failure that follows finds link already changed
		// and reports nothing more.
		if (s != null)
			lost(s);
	}

	public void flip() {
		send("FLIP");
	}

	public synchronized void startControl() {
		if (control == null) {
			try {
				DatagramSocket socket = new DatagramSocket();
				// A connected datagram socket lets sendPacket build packets without an address;
				// drone is only set once connect has run.
				socket.connect(drone, CONTROL_PORT);
				control = socket;
			} catch (IOException e) {
				// not controlling; the caller tries again
			}
		}
	}

	public boolean isControlling() {
		return control != null;
	}

	public void sendPacket(byte[] packet) {
		// Read once, so a concurrent stopControl cannot null it between the check and the send.
		DatagramSocket socket = control;
		try {
			if (socket != null)
				socket.send(new DatagramPacket(packet, packet.length));
		} catch (IOException e) {
			// a lost datagram is replaced by the next one
		}
	}

	public synchronized void stopControl() {
		if (control != null)
			control.close();
		control = null;
	}

	// Saves the latest frame as a photo
	public boolean canSnapshot() {
		Bitmap frame = lastFrame;
		return frame != null && savePng(frame, newFile("photo", ".png"));
	}

	// Starts recording the frames as they come
	public synchronized boolean canRecord() {
		// The method shares the lock with the reader's block, so recorder never changes while a
		// frame is being added.
		if (lastFrame == null || recorder != null)
			return false;
		// The frame current at the start becomes the preview and fixes the AVI's width and height.
		recordPreview = lastFrame;
		recordFile = newFile("video", ".avi");
		try {
			recorder = new AviWriter(recordFile, recordPreview.getWidth(), recordPreview.getHeight());
		} catch (IOException e) {
			// recorder stays null, so isRecording reports false and no frame is written.
			return false;
		}
		return true;
	}

	public synchronized boolean isRecording() {
		return recorder != null;
	}

	// Closes the video and writes its preview beside it under the same name
	public synchronized void stopRecord() {
		if (recorder == null)
			return;
		try {
			recorder.close();
		} catch (IOException e) {
			// the frames written so far stay
		}
		recorder = null;
		String path = recordFile.getPath();
		// Swaps the last four characters, so user_date_1.avi gets user_date_1.png; the .avi filter
		// in getVideoFiles leaves the preview out.
		savePng(recordPreview, new File(path.substring(0, path.length() - 4) + ".png"));
	}

	private void readFrames(Socket s) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			while (true) {
				byte[] jpeg = new byte[in.readInt()];
				in.readFully(jpeg);
				final Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
				// An undecodable frame is dropped without ending the link.
				if (frame == null)
					continue;
				synchronized (this) {
					// A reader whose socket was released or replaced ends here without touching
					// the new link's state.
					if (link != s)
						return;
					lastFrame = frame;
					// The raw JPEG bytes are stored, not the bitmap; an IOException from the
					// writer ends the link through the catch below.
					if (recorder != null)
						recorder.addFrame(jpeg);
				}
				// The listener is always called on the main thread.
				main.post(new Runnable() {
					@Override
					public void run() {
						listener.onFrame(frame, frame.getWidth(), frame.getHeight());
					}
				});
			}
		} catch (IOException e) {
			lost(s);
		}
	}

	private void lost(Socket s) {
		// The compare and clear happen under the lock, so of several callers for one socket only
		// the first closes it and reports false.
		synchronized (this) {
			if (link != s)
				return;
			link = null;
			lastFrame = null;
		}
		close(s);
		report(false);
	}

	private void send(final String command) {
		final Socket s = link;
		if (s == null)
			return;
		commands.execute(new Runnable() {
			@Override
			public void run() {
				try {
					s.getOutputStream().write((command + "\n").getBytes());
				} catch (IOException e) {
					lost(s);
				}
			}
		});
	}

	private void report(final boolean linked) {
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onSnapshotResult(linked);
			}
		});
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private static boolean savePng(Bitmap frame, File file) {
		try (FileOutputStream out = new FileOutputStream(file)) {
			return frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			return false;
		}
	}

	// A new file named after the user and date, numbered from 1
	private File newFile(String kind, String extension) {
		File dir = new File(folder, kind);
		dir.mkdirs();
		File file;
		// Tries 1, 2 and so on and takes the first free name: with _1 and _2 on disk it returns
		// user_date_3.
		int n = 0;
		do {
			file = new File(dir, user + "_" + date + "_" + ++n + extension);
		} while (file.exists());
		return file;
	}

	private ArrayList<File> listFiles(String kind, String extension) {
		ArrayList<File> files = new ArrayList<File>();
		// listFiles gives null when the folder is missing, which yields an empty list.
		File[] all = new File(folder, kind).listFiles();
		if (all != null) {
			for (File f : all) {
				if (f.getName().endsWith(extension))
					files.add(f);
			}
		}
		// Sorted by path text, so _10 comes before _2.
		Collections.sort(files);
		return files;
	}
}
