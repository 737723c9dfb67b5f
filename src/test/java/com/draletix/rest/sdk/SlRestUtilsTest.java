/*
 * Checks the SlRestUtils helpers that build and sign requests: percent-encoding, the query string,
 * the string to sign and the HMAC-SHA256 signature. The string-to-sign test uses a HashMap, so it
 * also shows that the parameters get sorted rather than kept in map order.
 */
package com.draletix.rest.sdk;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;

import org.junit.Test;

/**
 * The encoding and signing rules every request rests on.
 */
public class SlRestUtilsTest {

	@Test
	public void urlEncodeKeepsUnreservedAndSlashOnlyForPath() {
		// A space becomes %20, '*' becomes %2A and '~' stays as is. '/' is kept only when the path
		// flag is true.
		assertEquals("a%20b%2A~%2F", SlRestUtils.UrlEncode("a b*~/", false));
		assertEquals("a%20b%2A~/", SlRestUtils.UrlEncode("a b*~/", true));
	}

	@Test
	public void parametersStringLeavesOutNullAndEmptyValues() {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("empty", "");
		parameters.put("skipped", null);
		// Null and empty values are dropped, so a map holding only those yields an empty string
		// rather than "=" pairs.
		assertEquals("", SlRestUtils.GetParametersAsString(parameters));
		parameters.put("a", "1 2");
		assertEquals("a=1%202", SlRestUtils.GetParametersAsString(parameters));
	}

	@Test
	public void createStringToSignSignsHostPortPathAndSortedParameters() {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("b", "2 3");
		parameters.put("a", "1");
		parameters.put("skipped", null);

		// Lines joined by \n: method, host, path, then the sorted encoded pairs joined by &. Port
		// 80 is dropped for http but kept for https, and 8080 is always kept. A URL with no path
		// signs "/".
		assertEquals("POST\nh.example\n/x/y\na=1&b=2%203", SlRestUtils
				.CreateStringToSign("POST", parameters, "http://h.example:80/x/y"));
		assertEquals("POST\nh.example:8080\n/\na=1&b=2%203", SlRestUtils
				.CreateStringToSign("POST", parameters, "http://h.example:8080"));
		assertEquals("POST\nh.example:80\n/\na=1&b=2%203", SlRestUtils
				.CreateStringToSign("POST", parameters, "https://h.example:80"));
	}

	@Test
	public void hmacSignMatchesRfc4231Vectors() throws Exception {
		// HmacSign takes the Mac from the caller, accepts the key as a String or as bytes, and
		// returns Base64.
		Mac mac = Mac.getInstance("HmacSHA256");
		// RFC 4231, test case 2
		assertEquals("W9zBRr9gdU5qBCQmCJV1x1oAPwidJzmDnexYuWTsOEM=",
				SlRestUtils.HmacSign("what do ya want for nothing?", "Jefe", mac));
		// RFC 4231, test case 1
		byte[] key = new byte[20];
		Arrays.fill(key, (byte) 0x0b);
		assertEquals("sDRMYdjbOFNcqK/OrwvxK4gdwgDJgz2nJuk3bC4yz/c=",
				SlRestUtils.HmacSign("Hi There", key, mac));
	}

	@Test(expected = IllegalArgumentException.class)
	public void hmacSignRefusesEmptyKey() throws Exception {
		SlRestUtils.HmacSign("data", "", Mac.getInstance("HmacSHA256"));
	}
}
