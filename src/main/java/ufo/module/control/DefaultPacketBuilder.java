package ufo.module.control;

public class DefaultPacketBuilder extends PacketBuilder {
	byte[] packet;

	public DefaultPacketBuilder() {
		packet = new byte[11];

		packet[0] = (byte) 0xCC;
		packet[10] = (byte) 0x33;

		channels[1] = 128;
		channels[2] = 128;
		channels[4] = 128;
	}

	@Override
	public byte[] buildPacket() {
		// Values below 10 are sent as 0.
		if (channels[3] < 10) {
			packet[1] = 0;
		} else
			packet[1] = (byte) channels[3];

		packet[2] = (byte) channels[4];
		packet[3] = (byte) leftTrim;
		packet[4] = (byte) channels[2];
		packet[5] = (byte) channels[1];
		packet[6] = (byte) verticalTrim;
		packet[7] = (byte) rightTrim;
		packet[8] = (byte) channels[0];

		// Only the low 8 bits survive the cast, e.g. a sum of 300 gives -45, sent as 0xD3.
		packet[9] = (byte) (255 - checksum(packet));

		// The same array is returned on every call and is overwritten by the next build.
		return packet;
	}

}
