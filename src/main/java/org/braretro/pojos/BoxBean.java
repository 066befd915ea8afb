package org.braretro.pojos;

/**
 * <p>MESSAGING MANAGEMENT LIBRARY: BoxBean.</p>
 * <p>The data of one AMQP box (a broker node), as read from the publish or consume boxes JSON.
 * The host must be an IP address: the box is identified as 'host-port'.</p>
 */
public final class BoxBean {

	private String host = null;
	private int port;
	private String username = null;
	private String password = null;
	private String virtualHost = null;

	public String getHost() {
		return this.host;
	}

	public int getPort() {
		return this.port;
	}

	public String getUsername() {
		return this.username;
	}

	public String getPassword() {
		return this.password;
	}

	public String getVirtualHost() {
		return this.virtualHost;
	}
}
