package com.draletix.rest.sdk;

/**
 * Mutable settings read by SlRestClient. A negative proxy port or retry count means "unset", and
 * the constructor applies those defaults.
 */
public class SlRestClientConfig {

    /**
     * Base URL for the Web Service (we default to the base web Service endpoint).
     */
    private String _serviceUrl;

    /**
     * Optional application name used to build a distinct user agent string.
     */
    private String _userAgent;

    /**
     * Optional name of the proxy host to route requests through.
     */
    private String _proxyHost;

    /**
     * Optional proxy port to route requests through.
     */
    private int _proxyPort;

    /**
     * The maximum number of times that a retryable request to the Web Service API will be
     * retried.
     */
    private int _maxErrorRetry;

    /**
     * Optional username of the proxy host to authenticate to.
     */
    private String _proxyUserName;

    /**
     * Optional password of the proxy host to authenticate with.
     */
    private String _proxyPassword;
    
    /**
     * 50 × 1000 = 50,000 ms. Also used as the default connection timeout.
     */
    public static final int DEFAULT_SOCKET_TIMEOUT = 50*1000;  // 50 seconds
    
    /**
     * Gets the base URL of the web service endpoint.
     */
    public String getServiceUrl() {
        return _serviceUrl;
    }

    /**
     * Sets the base URL of the web service endpoint requests are sent to.
     */
    public void setServiceUrl(String serviceUrl) {
        _serviceUrl = serviceUrl;
    }

    /**
     * Checks if the web service endpoint URL has been set.
     */
    public boolean IsSetServiceUrl() {
        // Null means unset; an empty string counts as set.
        return _serviceUrl != null ? true : false;
    }

    /**
     * Gets the optional application name used to build a distinct user agent string.
     */
    public String getUserAgent() {
        return _userAgent;
    }

    /**
     * Sets the optional application name used to build a distinct user agent string.
     */
    public void setUserAgent(String userAgent) {
        _userAgent = userAgent;
    }

    /**
     * Checks if the optional application name used to build a distinct user agent string
     * has been set.
     */
    public boolean IsSetUserAgent() {
        return _userAgent != null ? true : false;
    }

    /**
     * Gets the optional proxy host the client will connect through.
     */
    public String getProxyHost() {
        return _proxyHost;
    }

    /**
     * Sets the optional proxy host the client will connect through.
     */
    public void setProxyHost(String proxyHost) {
        _proxyHost = proxyHost;
    }

    /**
     * Checks if the optional proxy host the client will connect through has been set.
     */
    public boolean IsSetProxyHost() {
        // Null means unset; an empty host still counts as set and would be passed to the proxy
        // route.
        return _proxyHost != null ? true : false;
    }

    /**
     * Gets the optional port number the proxy host the client will connect through is listening on.
     */
    public int getProxyPort() {
        return _proxyPort;
    }

    /**
     * Sets the optional port number the proxy host the client will connect through is listening on.
     */
    public void setProxyPort(int proxyPort) {
        _proxyPort = proxyPort;
    }

    /**
     * Checks if the optional port number the proxy host the client will connect through is
     * listening on has been set.
     */
    public boolean IsSetProxyPort() {
        // The constructor stores -1, so any port of 0 or more counts as set. Setting a negative
        // value unsets it again.
        return _proxyPort >= 0 ? true : false;
    }

    /**
     * Gets the maximum number of retry attempts for failed retryable requests (ex: 5xx error
     * responses from services).
     */
    public int getMaxErrorRetry() {
        return _maxErrorRetry;
    }

    /**
     * <p>
     * Sets the maximum number of retry attempts for failed retryable requests (ex: 5xx error
     * responses from services).
     * </p>
     * <p>
     * If not specified, the default value is <b>3</b>.
     * </p>
     */
    public void setMaxErrorRetry(int maxErrorRetry) {
        _maxErrorRetry = maxErrorRetry;
    }

    /**
     * Checks if the maximum number of retry attempts for failed retryable requests has a
     * non-negative value.
     */
    public boolean IsSetMaxErrorRetry() {
        // A negative value makes SlRestClient fall back to SlRestUtils.DefaultMaxRetry. A value of
        // 0 means the first retryable failure throws without sleeping.
        return _maxErrorRetry >= 0 ? true : false;
    }

    /**
     * Sets the name of the user this configuration will use to authenticate against the proxy host.
     */
    public void setProxyUserName(String userName) {
        this._proxyUserName = userName;
    }

    /**
     * Gets the name of the user this configuration will use to authenticate against the proxy host.
     */
    public String getProxyUsername() {
        return _proxyUserName;
    }

    /**
     * Checks if the proxy username has been set.
     */
    boolean IsSetProxyUsername() {
        // Unlike the proxy host, credentials count as set only when non-null and non-empty.
        return _proxyUserName != null && _proxyUserName.length() != 0 ? true : false;
    }

    /**
     * Gets the password of the user this configuration will use to authenticate against the proxy
     * host.
     */
    public String getProxyPassword() {
        return _proxyPassword;
    }

    /**
     * Sets the password of the user this configuration will use to authenticate against the proxy
     * host.
     */
    public void setProxyPassword(String password) {
        this._proxyPassword = password;
    }

    /**
     * Checks if the proxy password has been set.
     */
    boolean IsSetProxyPassword() {
        return _proxyPassword != null && _proxyPassword.length() != 0 ? true : false;
    }
    
    /**
	 * Gets the socket timeout in milliseconds.
	 * <p>
	 * Defaults to 50,000 ms or 50 seconds.
	 * 
	 * @return int socket timeout in milliseconds
	 */
	public int getSocketTimeout() {
		return _socketTimeout;
	}
	
	/**
	 * Sets the socket timeout in milliseconds.
	 * 
	 * @param socketTimeout
	 *            socket timeout in millis
	 */
	public void setSocketTimeout(int socketTimeout) {
		this._socketTimeout = socketTimeout;
	}

	/**
	 * Field initializers run before the constructor body wherever they are declared, so this
	 * default is in place for every instance.
	 */
	private int _socketTimeout = DEFAULT_SOCKET_TIMEOUT;
    
    /**
	 * Returns the amount of time in milliseconds to wait for a connection to
	 * the service before timing out.
	 * <p>
	 * If not specified, the default is 50 seconds.
	 * 
	 * @return The amount of time in milliseconds to wait for a connection to the
	 *         service before timing out.
	 */
	public int getConnectionTimeout() {
		return _connectionTimeout;
	}

	/**
	 * Sets the amount of time in milliseconds to wait for a connection to the
	 * service before timing out.
	 * 
	 * @param connectionTimeout
	 *            The amount of time in milliseconds to wait for a connection to
	 *            the service before timing out.
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		this._connectionTimeout = connectionTimeout;
	}

	private int _connectionTimeout = DEFAULT_SOCKET_TIMEOUT; // default 50 seconds
	
	/**
	 * <p>
	 * Gets the size hints for buffering network packets. An integer array of
	 * size 2, where index 0 holds send buffer size hint and index 1 the receive
	 * buffer size hint.
	 * 
	 * @return An array of size two giving the send and receive buffer size
	 *         hints.
	 */
	public int[] getSocketBufferSizeHints() {
		// Returns a new array on each call, so changing it does not change this config. Both hints
		// default to 0.
		return new int[] { _socketSendBufferSizeHint,
				_socketReceiveBufferSizeHint };
	}

	/**
	 * <p>
	 * Sets size hints for buffering network packets.
	 * 
	 * @param sendBufferSizeHint
	 *            The hint for the size of the send buffer.
	 * @param receiveBufferSizeHint
	 *            The hint for the size of the receive buffer.
	 */
	public void setSocketBufferSizeHints(int sendBufferSizeHint,
			int receiveBufferSizeHint) {
		_socketSendBufferSizeHint = sendBufferSizeHint;
		_socketReceiveBufferSizeHint = receiveBufferSizeHint;
	}

	private int _socketSendBufferSizeHint = 0;
	private int _socketReceiveBufferSizeHint = 0;

	// ==============================
	// http parameters
	// ==============================
	/**
	 * Gets the maximum number of allowed open HTTP connections.
	 * 
	 * @return The maximum number of allowed open HTTP connections.
	 */
	public int getMaxConnections() {
		return _maxConnections;
	}

	/**
	 * <p>
	 * Sets the maximum number of allowed open HTTP connections.
	 * </p>
	 * <p>
	 * By default this value is set to 50.
	 * </p>
	 */
	public void setMaxConnections(int maxConnections) {
		this._maxConnections = maxConnections;
	}

	/**
	 * DEFAULT_MAX_CONNECTIONS is a compile-time constant, so using it before its declaration is
	 * legal and gives 50.
	 */
	private int _maxConnections = DEFAULT_MAX_CONNECTIONS;
	public static final int DEFAULT_MAX_CONNECTIONS = 50;

	// ==============================
	// proxy parameters
	// ==============================

	private String proxyDomain = null; // domain to use with NTLM
										// authentication
	private String proxyWorkstation = null; // host name to use with NTLM
											// authentication

	/**
	 * Returns the domain to use with when authenticating with an HTTP proxy
	 * using NTLM.
	 * 
	 * @return The domain to use with when authenticating with an HTTP proxy
	 *         using NTLM.
	 */
	public String getProxyDomain() {
		return proxyDomain;
	}

	/**
	 * Sets the domain to use with when authenticating with an HTTP proxy using
	 * NTLM.
	 * 
	 * @param proxyDomain
	 *            The domain to use with when authenticating with an HTTP proxy
	 *            using NTLM.
	 */
	public void setProxyDomain(String proxyDomain) {
		this.proxyDomain = proxyDomain;
	}

	/**
	 * Returns the workstation name to use when authentication with an HTTP
	 * proxy using NTLM.
	 * 
	 * @return The workstation name to use when authentication with an HTTP
	 *         proxy using NTLM.
	 */
	public String getProxyWorkstation() {
		return proxyWorkstation;
	}

	/**
	 * Sets the workstation name to use when authenticating with an HTTP proxy
	 * using NTLM.
	 * 
	 * @param proxyWorkstation
	 *            The workstation name to use when authenticating with an HTTP
	 *            proxy using NTLM.
	 */
	public void setProxyWorkstation(String proxyWorkstation) {
		this.proxyWorkstation = proxyWorkstation;
	}

	/**
	 * The user agent string is captured once here, so a later SlRestUtils.SetUserAgent does not
	 * change configs that already exist. The service URL default must be replaced with the real
	 * endpoint.
	 */
	public SlRestClientConfig() {
        this._proxyPort = -1;
        this._maxErrorRetry = SlRestUtils.DefaultMaxRetry;
        this._userAgent = SlRestUtils.getSlUserAgent();
        this._serviceUrl = "http://eval.example";
    }
}
