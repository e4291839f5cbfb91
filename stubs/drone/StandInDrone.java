/*
 * A plain stand-in for the drone, a device that is not rebuilt here. It plays the drone's side of
 * alranix.ufo.sdk.DroneSdk's link over loopback: it accepts the video link, streams JPEG frames that
 * it makes in the asked mode's size about 25 times a second, prints what it is told (mode, stop,
 * flip), takes the control datagrams, prints their values when they change and refuses a datagram
 * whose header, footer or checksum is wrong. Run it alone: java stubs/drone/StandInDrone.java [frames a second]
 */
package drone;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

public class StandInDrone implements Closeable {
	// The ports of DroneSdk.VIDEO_PORT and DroneSdk.CONTROL_PORT
	static final int VIDEO_PORT = 7060, CONTROL_PORT = 7070;
	static final int[][] SIZES = {{1280, 720}, {640, 480}};

	/** What it printed, a line each. */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	/** Well-formed control datagrams taken, and the last of them. */
	public volatile int packets;
	public volatile byte[] lastPacket;
	/** Frames sent, and how many a second (25 at most). */
	public volatile int frames;
	public volatile int framesPerSecond = 25;

	private final ServerSocket server = new ServerSocket();
	private final DatagramSocket control = new DatagramSocket(null);
	private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
	private volatile Socket link;
	private volatile int mode = -1;
	private int ticks;
	private String values = "";

	public StandInDrone() throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(loopback, VIDEO_PORT));
		control.setReuseAddress(true);
		control.bind(new InetSocketAddress(loopback, CONTROL_PORT));
		start(this::acceptLinks);
		start(this::takePackets);
		clock.scheduleAtFixedRate(this::sendFrame, 40, 40, TimeUnit.MILLISECONDS);
	}

	public static void main(String[] args) throws IOException {
		StandInDrone drone = new StandInDrone();
		if (args.length > 0)
			drone.framesPerSecond = Integer.parseInt(args[0]);
		drone.say("listening on 127.0.0.1, video " + VIDEO_PORT + "/tcp, control " + CONTROL_PORT + "/udp");
	}

	private void acceptLinks() {
		try {
			while (true) {
				Socket s = server.accept();
				say("link from " + s.getRemoteSocketAddress());
				mode = -1;
				link = s;
				start(() -> readCommands(s));
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void readCommands(Socket s) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
			for (String line; (line = in.readLine()) != null; ) {
				if (line.startsWith("MODE ")) {
					int m = Integer.parseInt(line.substring(5));
					say("mode " + m + " (" + SIZES[m][0] + "x" + SIZES[m][1] + ")");
					mode = m;
				} else {
					say(line.toLowerCase());
					if (line.equals("STOP"))
						mode = -1;
				}
			}
		} catch (IOException e) {
			// the link ends
		} catch (RuntimeException e) {
			say("bad command: " + e);
		}
		say("link closed");
		if (link == s)
			link = null;
	}

	private void sendFrame() {
		Socket s = link;
		int m = mode;
		if (s == null || m < 0 || ticks++ % (25 / framesPerSecond) != 0)
			return;
		try {
			int w = SIZES[m][0], h = SIZES[m][1];
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(new Color(30, 144, 255));
			g.fillRect(0, 0, w, h);
			// a white bar that moves along the top half
			g.setColor(Color.WHITE);
			g.fillRect(frames * 16 % w, 0, w / 16, h / 2);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", jpeg);
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeInt(jpeg.size());
			jpeg.writeTo(out);
			frames++;
		} catch (IOException e) {
			link = null;
		}
	}

	private void takePackets() {
		byte[] buffer = new byte[64];
		try {
			while (true) {
				DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
				control.receive(datagram);
				byte[] p = Arrays.copyOf(buffer, datagram.getLength());
				int sum = 0;
				for (int i = 1; i < p.length - 2; i++)
					sum += p[i];
				if (p.length != 11 || p[0] != (byte) 0xCC || p[10] != 0x33 || p[9] != (byte) (255 - sum)) {
					say("refused " + Arrays.toString(p));
					continue;
				}
				lastPacket = p;
				packets++;
				String v = String.format("throttle %d yaw %d pitch %d roll %d trims %d %d %d buttons %d",
						p[1] & 255, p[2] & 255, p[4] & 255, p[5] & 255, p[3] & 255, p[6] & 255, p[7] & 255, p[8] & 255);
				if (!v.equals(values))
					say(values = v);
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void say(String line) {
		System.out.println("drone: " + line);
		log.add(line);
	}

	private static void start(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void close() throws IOException {
		clock.shutdownNow();
		server.close();
		control.close();
		Socket s = link;
		if (s != null)
			s.close();
	}
}
