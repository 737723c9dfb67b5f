package com.draletix.rest.sdk;

import java.io.Serializable;

/**
 * <p>
 * An exception that represents an error returned by, or raised while calling,
 * the REST services.
 * </p>
 */
public class SlRestServiceException extends RuntimeException
		implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * The message is kept in its own field because getMessage is overridden to return it.
	 */
	private String _message;
	private int _statusCode;
	private String _xml;
    private String _errorCode;
    private String _errorType;

	private String _requestId = null;

	/**
	 * Constructs a new SlRestServiceException with the specified status code HTTP Status Code for the
	 * error; message, a description of the error in more detail.
	 *
	 * @param message
	 *            A descriptive message detailing the reason for the failure.
	 * @param statusCode
	 *            The HTTP Status Code of the SlRestServiceException.
	 */
	public SlRestServiceException(String message, int statusCode) {
		// Error code, type, request id and raw body stay null with this constructor.
		this(message);
		this._statusCode = statusCode;
	}

	/**
	 * Creates a new SlRestServiceException based on another exception, using
	 * its message.
	 *
	 * @param innerException
	 *            An exception that caused the SlRestServiceException to be thrown.
	 *
	 */
	public SlRestServiceException(Exception innerException) {
		// The message is copied from the cause and may be null.
		this(innerException.getMessage(), innerException);
	}

	/**
	 * Creates a new SlRestServiceException with a message describing the nature of the
	 * problem, as well as wrapping the exception that caused this exception to be
	 * thrown.
	 *
	 * @param message
	 *            A descriptive message detailing the reason for the failure.
	 * @param innerException
	 *            An exception that caused the SlRestServiceException to be thrown.
	 */
	public SlRestServiceException(String message, Exception innerException) {
		super(message, innerException);
		this._message = message;
		// Wrapping another SlRestServiceException copies its status, code, type, request id and
		// raw body. This keeps the HTTP status visible on the outer exception.
		if (innerException instanceof SlRestServiceException) {
			SlRestServiceException ex = (SlRestServiceException) innerException;
			this._statusCode = ex.getStatusCode();
			this._errorCode = ex.getErrorCode();
			this._errorType = ex.getErrorType();
			this._requestId = ex.getRequestId();
			this._xml = ex.getXml();
		}
	}

	/**
	 * Constructs a new SlRestServiceException with the specified error message.
	 *
	 * @param message
	 *            A descriptive message detailing the reason for the failure.
	 */
	public SlRestServiceException(String message) {
		super(message);
		_message = message;
	}

	/**
	 * Constructs a new SlRestServiceException with a message describing the nature of the
	 * problem and an error code and/or type.
	 *
	 * @param message
	 *            a descriptive message detailing the reason for the failure.
	 * @param statusCode
	 *            The HTTP Status Code of the SlRestServiceException.
	 * @param errorCode
	 *            A short descriptive identifier for the error, see
	 *            {@link #getErrorCode()}
	 * @param errorType
	 *            The general nature of the error, see {@link #getErrorType()}.
	 * @param requestId
	 *            The request Id, see {@link #getRequestId()}.
	 * @param xml
	 *            The raw server response, see {@link #getXml()}.
	 */
	public SlRestServiceException(String message, int statusCode,
			String errorCode, String errorType, String requestId, String xml) {
		this(message, statusCode);
		_errorCode = errorCode;
		_errorType = errorType;
		_requestId = requestId;
		_xml = xml;
	}

	/**
	 * All fields stay null or 0, and getMessage returns null.
	 */
	public SlRestServiceException() {
	}

	/**
	 * Returns a short descriptive identifier for the error.
	 *
	 * @return A short descriptive identifier for the error.
	 */
	public String getErrorCode() {
		return _errorCode;
	}

	/**
	 * Returns the general nature of the error.
	 *
	 * @return the general nature of the error.
	 */
	public String getErrorType() {
		return _errorType;
	}

	/**
	 * Returns a detailed error message explaining why this error occurred.
	 *
	 * @return A detailed error message explaining why this error occurred.
	 */
	@Override
	public String getMessage() {
		return _message;
	}

	/**
	 * Returns the HTTP Status Code of the error response.
	 *
	 * @return the HTTP Status Code of the error response.
	 */
	public int getStatusCode() {
		return _statusCode;
	}

	/**
	 * Returns extra details of the server response which is useful for
	 * debugging.
	 *
	 * @return extra details of the server response which is useful for
	 *         debugging.
	 */
	public String getXml() {
		return _xml;
	}

	/**
	 * Returns the request Id received.
	 *
	 * @return the request Id received.
	 */
	public String getRequestId() {
		return _requestId;
	}
}
