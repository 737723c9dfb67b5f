package com.draletix.rest.sdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Class to issue requests to the REST Web Services.
 * 
 * Note, this processing is made to block until it completes or reports an
 * error.
 */
public class SlRestClient {

	/**
	 * Configuration for this SlRestClient instance.
	 */
	private SlRestClientConfig _config;

	/**
	 * This client's credential pair.
	 */
	private SlCredentials _credentials;

	/**
	 * Per-instance counter, incremented before each Connect or Evaluate body is built, so the
	 * first OperationId sent is 1.
	 */
	private long _requestId;

	/**
	 * The HTTP client object.
	 */
	private HttpClient _httpClient;

	/**
	 * Initializes a client based using the passed configuration holding URL,
	 * Proxy and Network information.
	 * 
	 * @param config
	 *            Runtime configuration for this client instance.
	 */
	public SlRestClient(SlRestClientConfig config, String accessKey,
			String secretAccessKey) {
		// The config is held by reference and read again on every Invoke for the service URL and
		// retry count. The HTTP client is built only once here, so proxy settings changed later do
		// not take effect.
		_config = config;
		_credentials = new SlCredentials(accessKey, secretAccessKey);
		_httpClient = ConfigureWebClient(config);
	}

	/**
	 * Connect a user to a deployment. If the call succeeds, returns a session
	 * ID used for all connected invocations.
	 * 
	 * @param user
	 *            User directory ID.
	 * @param pwd
	 *            User password.
	 * @param workspace
	 *            Workspace where the deployment is located.
	 * @param deploymentId
	 *            Deployment to access.
	 * @return Session ID pointing to this connected user.
	 */
	public String Connect(String user, String pwd, String workspace,
			String deploymentId) {

		// userId, pwd and workspaceId go as form fields. The deployment id goes inside the reqData
		// JSON text, inserted verbatim between quotes.
		Map<String, String> parameters = new HashMap<String, String>();

		// Encode request in data items.
		parameters.put("userId", user);
		parameters.put("pwd", pwd);
		parameters.put("workspaceId", workspace);

		StringBuilder sb = new StringBuilder();

		// Synchronous call to connect the user
		sb.append("{\"OperationId\": ").append(++_requestId).append(",");
		sb.append("\"Header\": {\"DeploymentId\": \"").append(deploymentId);
		sb.append("\"}}");

		parameters.put("reqData", sb.toString());

		return Invoke("POST", "deployments/connect", parameters);
	}

	/**
	 * Issue a disconnect request for an existing session. If the call succeeds,
	 * if no exception is raised, 'session' is marked as disconnected.
	 * 
	 * @param sessionId
	 *            Session ID previously issued by the Connect method.
	 */
	public String Disconnect(String sessionId) {
		// Only the session is sent from here; Invoke adds appId, reqTime and sign.
		Map<String, String> parameters = new HashMap<String, String>();

		// Encode request in data items.
		parameters.put("session", sessionId);

		return Invoke("POST", "deployments/disconnect", parameters);
	}

	/**
	 * Run decision on a connected rest session.
	 * 
	 * Rest session must be previously created by Connect.
	 * 
	 * @param sessionId
	 *            Session Id previously issued by the Connect method.
	 * @param decisionId
	 *            Decision to invoke.
	 * @param jsonDocuments
	 *            Document(s) on which the Decision is to be run.
	 * @return Returns the result of the Decision's invocation.
	 */
	public String Evaluate(String sessionId, String decisionId,
			String jsonDocuments) {
		Map<String, String> parameters = new HashMap<String, String>();

		// Encode request in data items.
		parameters.put("session", sessionId);

		StringBuilder sb = new StringBuilder();

		// Synchronous call to evaluate the decision
		sb.append("{\"OperationId\": ").append(++_requestId).append(",");
		sb.append("\"Header\": {\"DecisionId\": \"").append(decisionId)
				.append("\"},");
		// A value starting with "[" is sent as it is. Anything else is wrapped, so {"a":1} becomes
		// "Documents": [{"a":1}]. Leading whitespace counts as not an array, and a null argument
		// throws NullPointerException here.
		boolean isDocumentArray = jsonDocuments.startsWith("[");

		sb.append("\"Body\": {\"Documents\":")
				.append(isDocumentArray ? " " : " [").append(jsonDocuments)
				.append(isDocumentArray ? "}" : "]}");
		sb.append("}");
		parameters.put("reqData", sb.toString());

		return Invoke("POST", "deployments/evaluate", parameters);
	}

	/**
	 * This is called from the constructor, so an override runs before the subclass's own fields
	 * are initialized. The proxy is applied only when the host is non-null and the port is 0 or
	 * more; the config's default port is -1.
	 */
	protected HttpClient ConfigureWebClient(SlRestClientConfig config) {

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory
				.getSocketFactory()));
		schemeRegistry.register(new Scheme("https", 443, SSLSocketFactory
				.getSocketFactory()));

		PoolingClientConnectionManager cm = new PoolingClientConnectionManager(
				schemeRegistry);
		cm.setMaxTotal(config.getMaxConnections());
		cm.setDefaultMaxPerRoute(config.getMaxConnections());
		DefaultHttpClient client = new DefaultHttpClient(cm);
		HttpConnectionParams.setConnectionTimeout(client.getParams(),
				config.getConnectionTimeout());
		HttpConnectionParams.setSoTimeout(client.getParams(),
				config.getSocketTimeout());
		HttpProtocolParams.setUserAgent(client.getParams(), config.getUserAgent());
		if (config.IsSetProxyHost() && config.IsSetProxyPort()) {
			HttpHost proxy = new HttpHost(config.getProxyHost(),
					config.getProxyPort());
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
					proxy);
			if (config.IsSetProxyUsername() && config.IsSetProxyPassword()) {
				client.getCredentialsProvider().setCredentials(
						new AuthScope(config.getProxyHost(), config.getProxyPort()),
						new NTCredentials(config.getProxyUsername(),
								config.getProxyPassword(),
								config.getProxyWorkstation(),
								config.getProxyDomain()));
			}
		}

		return client;
	}

	private String Invoke(String method, String resource,
			Map<String, String> parameters) {
		String response = null;

		String requestUrl = _config.getServiceUrl()
				+ (resource.startsWith("/") ? resource : "/" + resource);

		// The signature must cover every parameter except itself, so any earlier sign is dropped
		// before the map is signed.
		if (parameters.containsKey("sign")) {
			parameters.remove("sign");
		}

		// This mutates the caller's map. Signing happens once, before the loop, so every retry
		// resends the same reqTime and sign.
		AddRequiredParameters(method, parameters, requestUrl);
		String queryString = SlRestUtils.GetParametersAsString(parameters);
		try {

			// The body is encoded once, and the byte-array entity is reused for every attempt.
			byte[] requestData = queryString.getBytes("UTF-8");
			ByteArrayEntity entity = new ByteArrayEntity(requestData,
					ContentType.APPLICATION_FORM_URLENCODED);

			boolean shouldRetry;
			int retries = 0;
			int maxRetries = _config.IsSetMaxErrorRetry() ? _config
					.getMaxErrorRetry() : SlRestUtils.DefaultMaxRetry;
			do {
				int statusCode = 0;
				String responseBody = null;
				try {
					HttpPost request = new HttpPost(requestUrl);
					request.setEntity(entity);
					HttpResponse httpResponse = _httpClient.execute(request);
					statusCode = httpResponse.getStatusLine().getStatusCode();
					HttpEntity responseEntity = httpResponse.getEntity();

					if (responseEntity != null) {
						InputStream instream = responseEntity.getContent();
						// Content length is -1 when unknown (e.g. chunked)
						StringBuilder sb = new StringBuilder(
								Math.max(0, (int) responseEntity.getContentLength()));
						try {

							BufferedReader reader = new BufferedReader(
									new InputStreamReader(instream, "UTF-8"));
							String line;

							// readLine strips "\r\n" and "\r", so the returned body always has
							// "\n" between lines.
							while ((line = reader.readLine()) != null) {
								sb.append(line).append("\n");
							}
							// Remove the last newline we added, if any (an empty body has none)
							responseBody = sb.substring(0, Math.max(0, sb.length() - "\n".length()));

						} catch (IOException ex) {

							// In case of an IOException the connection will be
							// released
							// back to the connection manager automatically
							throw ex;

						} catch (RuntimeException ex) {

							// In case of an unexpected exception you may want
							// to abort
							// the HTTP request in order to shut down the
							// underlying
							// connection and release it back to the connection
							// manager.
							request.abort();
							throw ex;

						} finally {

							// Closing the input stream will trigger connection
							// release
							instream.close();

						}
					}

					// A 500 or 503 goes to the retry branch below. Any other non-200 status, or a
					// 200 with no entity, becomes an SlRestServiceException that the generic catch
					// rethrows unchanged.
					if (statusCode == 200 && responseEntity != null) {
						response = responseBody;
						shouldRetry = false;

					} else {

						// Releases the pooled connection before throwing so it is not kept from
						// the pool.
						request.releaseConnection();
						if (statusCode == 500 || statusCode == 503) {
							throw new HttpResponseException(statusCode, responseBody);
						}

						// If an error response came back, we'll try to parse it
						// into an exception
						throw ReportAnyErrors(responseBody, statusCode);
					}

				} catch (HttpResponseException e) {

					// Extract the status code from the failed request
					statusCode = e.getStatusCode();
					// 500 and 503 are the only retried statuses. PauseOnRetry sleeps, or throws
					// once the retry count exceeds maxRetries.
					if (statusCode == 500 || statusCode == 503) {
						shouldRetry = true;
						retries++;
						PauseOnRetry(retries, maxRetries, statusCode);
					} else {
						// Non-retryable status: report it from the HTTP
						// response code.
						throw new SlRestServiceException(e.getMessage(),
								statusCode);
					}
				} catch (Exception e) {
					// Callers only ever see the unchecked SlRestServiceException: existing ones
					// pass through, and anything else is wrapped.
					shouldRetry = false;
					if (e instanceof SlRestServiceException) {
						throw (SlRestServiceException) e;
					} else {
						throw new SlRestServiceException(e);
					}
				}
			} while (shouldRetry);

		} catch (Exception ex) {
			// Also covers the UTF-8 encoding of the body, with the same pass-through-or-wrap rule.
			if (ex instanceof SlRestServiceException) {
				throw (SlRestServiceException) ex;
			} else {
				throw new SlRestServiceException(ex);
			}
		}

		return response;
	}

	/**
	 * Inspects the error response body and returns the appropriate
	 * <code>SlRestServiceException</code> object that contains information
	 * about the error that occurred. A generic "Internal Error" exception with
	 * the HTTP status code is returned when the body is not recognized.
	 * 
	 * @param responseBody
	 *            The body of the HTTP response, may be null.
	 * @param status
	 *            The HTTP status code that indicates an error occurred.
	 * @return a <code>SlRestServiceException</code> object that contains
	 *         information about the error that occurred.
	 */
	private static SlRestServiceException ReportAnyErrors(String responseBody,
			int status) {

		// Only bodies starting with "<" are inspected. Both recognised forms keep the whole body
		// as message and raw response, with type "Unknown" and empty code and request id.
		SlRestServiceException ex = null;

		if (responseBody != null && responseBody.startsWith("<")) {

			// For each case we expect a certain format (a Global Page Error
			// page or a valid REST service error)
			Pattern globalPageError = Pattern.compile("<h2>Global Page Error</h2>", Pattern.MULTILINE);
			Pattern restException = Pattern.compile("\"IsRestException\":true", Pattern.MULTILINE);

			Matcher globalPageErrorMatcher = globalPageError.matcher(responseBody);
			Matcher restExceptionMatcher = restException.matcher(responseBody);

			if (globalPageErrorMatcher.find()) {
				ex = new SlRestServiceException(responseBody, status, "",
						"Unknown", "", responseBody);
			} else if (restExceptionMatcher.find()) {
				ex = new SlRestServiceException(responseBody, status, "",
						"Unknown", "", responseBody);
			} else {
				ex = new SlRestServiceException("Internal Error", status);
			}
		} else {
			ex = new SlRestServiceException("Internal Error", status);
		}

		return ex;
	}

	/**
	 * The delay is 4^retries × 100 ms, giving 400, 1600 and 6400 ms for retries 1 to 3. With the
	 * default max of 3, the fourth call throws and reports 3 attempts.
	 */
	private static void PauseOnRetry(int retries, int maxRetries, int status) {
		if (retries <= maxRetries) {
			int delay = (int) Math.pow(4, retries) * 100;
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
			}
		} else {
			throw new SlRestServiceException(
					"Maximum number of retry attempts reached : " + (retries-1), status);
		}
	}

	/**
	 * appId and reqTime must be in the map before CreateStringToSign, because the signature covers
	 * every non-null parameter. reqTime is UTC to the second.
	 */
	private void AddRequiredParameters(String method,
			Map<String, String> parameters, String requestUrl) {

		// Add the application id and the time the request was signed.
		parameters.put("appId", _credentials.getAccessKeyId());
		parameters.put("reqTime", SlRestUtils.getFormattedCurrentTimestampISO8601());

		String toSign = SlRestUtils.CreateStringToSign(method, parameters,
				requestUrl);

		Mac algorithm;
		try {
			// getInstance returns a new Mac each call, so no Mac instance is shared between
			// requests.
			algorithm = Mac.getInstance("HmacSHA256");
		} catch (NoSuchAlgorithmException e) {
			throw new SlRestServiceException(e);
		}
		String auth = SlRestUtils
				.HmacSign(toSign, _credentials.getSecretKey(), algorithm);
		parameters.put("sign", auth);
	}
}
