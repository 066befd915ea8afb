package org.braretro.pojos;

/**
 * <p>MESSAGING MANAGEMENT LIBRARY: MessageBean.</p>
 * <p>A message handed over to the user app by a push: its body and the delivery tag that the
 * broker gave it, which is what a manual acknowledgement needs.</p>
 */
public final class MessageBean {

	private final long deliveryTag;
	private final byte[] body;

	public MessageBean(long deliveryTag, byte[] body) {
		this.deliveryTag = deliveryTag;
		this.body = body;
	}

	public long getDeliveryTag() {
		return this.deliveryTag;
	}

	public byte[] getBody() {
		return this.body;
	}
}
