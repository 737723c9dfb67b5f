/*
 * Builds the pieces of a signed, form-encoded request: a UTC timestamp, percent-encoded values,
 * the POST body, a canonical string to sign and its Base64 HMAC, plus a user agent string. A
 * caller first adds every parameter, then passes the same map to CreateStringToSign and HmacSign,
 * and only then serializes it with GetParametersAsString. The user agent string is static state,
 * built once when the class loads and rebuilt by SetUserAgent.
 */
package com.draletix.rest.sdk;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * General utilities used when using the SDK
 */
public class SlRestUtils {

	public final static String ValidUrlCharacters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.~";
	public final static String UrlEncodedContent = "application/x-www-form-urlencoded; charset=utf-8";
	public final static String ISO8601DateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	private static final String DEFAULT_ENCODING = "UTF-8";
    /**
     * Retry limit that SlRestClientConfig starts with, and that the client falls back to when a
     * configuration's limit is negative.
     */
    protected static final int DefaultMaxRetry = 3;

	public static String getFormattedCurrentTimestampISO8601() {
		return GetFormattedTimestampISO8601(0);
	}

	/**
	 * The zone is set on both the calendar and the formatter so the literal 'Z' really marks UTC;
	 * minutesFromNow of -5 yields a time five minutes in the past.
	 */
	public static String GetFormattedTimestampISO8601(int minutesFromNow) {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		Calendar cal = Calendar.getInstance(tz);
		cal.add(Calendar.MINUTE, minutesFromNow);
		Date dateTime = cal.getTime();

		SimpleDateFormat df = new SimpleDateFormat(
				SlRestUtils.ISO8601DateFormat);
		df.setTimeZone(tz);
		return df.format(dateTime);
	}

	// URL-encode data for POST.
	// Use PHP rawurlencode() encoding where
	// * Do not escape the characters ~ (tilde) or . (full stop).
	// * Convert space to %20 instead of +.
	// * Convert * into %2A.
	// In addition, we'll convert '~' back to the tilde because URLEncoder
	// escapes it.
	public static String UrlEncode(String value, boolean path) {
		if (value == null)
			return "";
		try {
			// Turns URLEncoder's form encoding into percent encoding, e.g. "a b*~" becomes
			// "a+b*%7E" and then "a%20b%2A~"; replacing "+" is exact because a literal plus in the
			// input was already encoded as %2B.
			String encoded = URLEncoder.encode(value, DEFAULT_ENCODING).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
			// Path mode keeps slashes, so "/x/y" stays "/x/y" rather than "%2Fx%2Fy".
			if (path)
				encoded = encoded.replace("%2F", "/");
			return encoded;
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Keys are written unencoded and in the map's own iteration order; null and empty values are
	 * left out of the body.
	 */
	protected static String GetParametersAsString(Map<String, String> parameters) {
		StringBuilder data = new StringBuilder(512);
		for (String key : parameters.keySet()) {
			String value = parameters.get(key);
			if (value != null && !value.isEmpty()) {
				data.append(key);
				data.append('=');
				data.append(UrlEncode(value, false));
				data.append('&');
			}
		}
		// Drops the trailing '&'; Math.max keeps an all-skipped map from failing and returns "".
		return data.substring(0, Math.max(0, data.length() - 1));
	}

	public static String CreateStringToSign(String method,
			Map<String, String> parameters, String serviceUrl) {
		StringBuilder data = new StringBuilder(512);
		data.append(method).append("\n");

		// Sorting by key makes the signed text independent of the caller's map order.
		Map<String, String> sorted = new TreeMap<String, String>(parameters);

		boolean isDefaultPort = true;
		URI endpoint;
		try {
			endpoint = new URI(serviceUrl);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
		int port = endpoint.getPort();
		String scheme = endpoint.getScheme();

		// check if URI port is same as default
		if (port != -1) {
			if (port == 80) {
				isDefaultPort = "http".equalsIgnoreCase(scheme);
			} else if (port == 443) {
				isDefaultPort = "https".equalsIgnoreCase(scheme);
			} else {
				isDefaultPort = false;
			}
		}

		if (isDefaultPort) {
			data.append(endpoint.getHost()).append("\n");
		} else {
			data.append(endpoint.getHost()).append(":")
					.append(endpoint.getPort()).append("\n");
		}
		String uri = endpoint.getPath();
		if (uri.length() == 0) {
			uri = "/";
		}
		data.append(UrlEncode(uri, true)).append("\n");

		for (Map.Entry<String, String> pair : sorted.entrySet()) {
			// Null values are skipped, but empty values are still signed as "key=".
			if (pair.getValue() == null) {
				continue;
			}

			data.append(UrlEncode(pair.getKey(), false));
			data.append("=");
			data.append(UrlEncode(pair.getValue(), false));
			data.append("&");
		}
		// Removes the last '&'; with no non-null parameters it removes the newline after the path
		// instead.
		return data.substring(0, data.length() - 1);
	}

	/**
	 * Builds the key under the Mac's own algorithm name, so the same code serves any HMAC variant
	 * passed in.
	 */
	public static String HmacSign(String data, byte[] key, Mac algorithm) {

		if (key == null || key.length == 0)
			throw new IllegalArgumentException("No key specified");
		if (data == null || data.length() == 0)
			throw new IllegalArgumentException("No data specified");
		if (algorithm == null)
			throw new IllegalArgumentException("No hash algorithm specified.");

		SecretKey secretKey = null;

		try {
			secretKey = new SecretKeySpec(key, algorithm.getAlgorithm());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		try {
			algorithm.init(secretKey);

			return new String(Base64.encodeBase64(algorithm.doFinal(data
					.getBytes(DEFAULT_ENCODING)))).trim();
		} catch (IllegalStateException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} finally {
			// Resetting in finally leaves the Mac reusable even after a failed init or digest.
			algorithm.reset();
		}
	}

	/**
	 * Signs and returns the given data with the given key
	 * 
	 * @param data
	 *            The data to sign.
	 * @param key
	 *            The secret key, encoded as UTF-8.
	 * @param algorithm
	 *            The MAC algorithm to sign with.
	 * @return The Base64-encoded signature.
	 */
	public static String HmacSign(String data, String key, Mac algorithm) {

		if (key == null || key.length() == 0)
			throw new IllegalArgumentException("No key specified");
		if (data == null || data.length() == 0)
			throw new IllegalArgumentException("No data specified");
		if (algorithm == null)
			throw new IllegalArgumentException("No hash algorithm specified.");

		SecretKey secretKey = null;

		try {
			// The only difference from the byte-array overload: the key text is first turned into
			// its UTF-8 bytes.
			byte[] keyBytes = key.getBytes(DEFAULT_ENCODING);
			secretKey = new SecretKeySpec(keyBytes, algorithm.getAlgorithm());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		try {
			algorithm.init(secretKey);

			return new String(Base64.encodeBase64(algorithm.doFinal(data
					.getBytes(DEFAULT_ENCODING)))).trim();
		} catch (IllegalStateException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} finally {
			algorithm.reset();
		}
	}

	static String _userAgentBaseName = "sl-sdk-dotnet";
	private static String _versionNumber = "1.0";

	private static String _slUserAgent;

	static {
		// Runs once at class load, so getSlUserAgent is never null after the first use of this
		// class.
		BuildUserAgentString();
	}

	public static String getSlUserAgent() {
		return _slUserAgent;
	}

	/**
	 * Changes the string only for later readers; a SlRestClientConfig already built keeps the
	 * string it copied in its constructor.
	 */
	public static void SetUserAgent(String productName, String versionNumber) {

		_userAgentBaseName = productName;
		_versionNumber = versionNumber;
		BuildUserAgentString();
	}

	static void BuildUserAgentString() {

		// Gives text such as "sl-sdk-dotnet/1.0 Java Runtime/…" followed by vendor and OS details.
		_slUserAgent = String.format(
				"%1$s/%2$s Java Runtime/%3$s Java Vendor/%4$s OS/%5$s",
				_userAgentBaseName, _versionNumber, DetermineRuntime(),
				DetermineVendor(), DetermineOS());
	}

	static String DetermineOS() {

		String osFullName;
		try {
			// A missing property is concatenated as "null"; only a thrown error, such as a
			// SecurityException, yields "Unknown".
			String name = System.getProperty("os.name");
			String arch = System.getProperty("os.arch");
			String version = System.getProperty("os.version");
			osFullName = name + " " + arch + " " + version;

		} catch (Throwable t) {
			osFullName = "Unknown";
		}
		return osFullName;
	}

	static String DetermineRuntime() {

		String runtimeVersion;

		try {
			// Falls back to "Unknown" if reading the property throws.
			runtimeVersion = System.getProperty("java.version");

		} catch (Throwable t) {
			runtimeVersion = "Unknown";
		}

		return runtimeVersion;
	}

	static String DetermineVendor() {
		String vendor;
		try {
			// Same fallback as DetermineRuntime, for the JVM vendor property.
			vendor = System.getProperty("java.vendor");
		} catch (Throwable t) {
			vendor = "Unknown";
		}
		return vendor;
	}

}
