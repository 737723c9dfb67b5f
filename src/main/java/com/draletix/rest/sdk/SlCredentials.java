package com.draletix.rest.sdk;

/**
 * The credential pair a client signs its requests with: the access key id
 * sent as appId and the secret key that signs each request.
 */
public class SlCredentials {

	/**
	 * The access key id, sent with every request.
	 */
	private String _accessKeyId;

	/**
	 * The secret key, used only to sign requests and never sent.
	 */
	private String _secretKey;

	/**
	 * Creates a credential pair.
	 * 
	 * @param accessKeyId
	 *            The access key id.
	 * @param secretKey
	 *            The secret key.
	 */
	public SlCredentials(String accessKeyId, String secretKey) {
		_accessKeyId = accessKeyId;
		_secretKey = secretKey;
	}

	/**
	 * Gets the access key id.
	 */
	public String getAccessKeyId() {
		return _accessKeyId;
	}

	/**
	 * Gets the secret key.
	 */
	public String getSecretKey() {
		return _secretKey;
	}
}
