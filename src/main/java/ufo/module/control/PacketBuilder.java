/*
 * Keeps the control state that subclasses encode into a byte packet in buildPacket. channels[0]
 * also serves as a bitmask of pressed buttons.
 */
package ufo.module.control;

public abstract class PacketBuilder {
	public int[] channels;
	public int speedLevel;
	public int leftTrim;
	public int rightTrim;
	public int verticalTrim;

	public PacketBuilder() {
		channels = new int[5];
		speedLevel = 1;
		leftTrim = 0;
		rightTrim = 0;
		verticalTrim = 0;
	}

	// Sums the payload bytes between the header byte and the last two bytes
	protected int checksum(byte[] payload) {
		int sum = 0;
		for (int i = 1; i < payload.length - 2; i++) {
			// Bytes are signed, so a byte of 0x80 adds -128 to the sum.
			sum += payload[i];
		}
		return sum;
	}

	public void pressButton(int i) {
		// Sets bit i, so i=2 turns 0 into 4; pressing again leaves the bit set.
		channels[0] |= 1 << i;
	}

	public abstract byte[] buildPacket();

	public void releaseButton(int i) {
		channels[0] &= ~(1 << i);
	}

	public void updateChannel(int i) {
		// Caps the value at 255. Negative values pass through unchanged.
		channels[i] = channels[i] < 255 ? channels[i] : 255;
	}
}
