import com.draletix.rest.sdk.SlRestClient;
import com.draletix.rest.sdk.SlRestClientConfig;
import com.draletix.rest.sdk.SlRestServiceException;

/**
 * Connects a user to a deployment, evaluates a decision on one document and then on an array of
 * two, and disconnects, printing each answer.
 * 
 * Run: java -cp "target/classes:target/dependency/*" examples/Example.java URL ACCESS_KEY SECRET_KEY
 */
public class Example {

	public static void main(String[] args) {
		SlRestClientConfig config = new SlRestClientConfig();
		config.setServiceUrl(args[0]);
		SlRestClient client = new SlRestClient(config, args[1], args[2]);
		try {
			String sessionId = client.Connect("alice", "secret", "loans", "credit-check");
			System.out.println("Session: " + sessionId);
			System.out.println("One document: "
					+ client.Evaluate(sessionId, "approve", "{\"amount\": 1200}"));
			System.out.println("Two documents: " + client.Evaluate(sessionId,
					"approve", "[{\"amount\": 1200}, {\"amount\": 90000}]"));
			System.out.println("Disconnect: " + client.Disconnect(sessionId));
		} catch (SlRestServiceException e) {
			System.out.println("Error " + e.getStatusCode() + ": " + e.getMessage());
		}
	}
}
