package com.codegym.plugin.client;

/**
 * The ClientFactory ensures the obtaining of the single instance of the concrete RestApiClient interface implementation.
 * After testing it tries to define the client instance, if some client implementation suites.
 */
public class RestApiClientFactory {

    public static AbstractRestApiClient CLIENT;

    static {
        // Runs once, when the class is first loaded, so CLIENT is fixed for the whole session and
        // later connectivity changes do not switch it.
        ApacheHttpClient apacheHttpClient = ApacheHttpClient.getInstance();
        // A null instance or a failed connection test both fall back to the URL-connection client.
        if (apacheHttpClient != null && apacheHttpClient.testConnection()) {
            CLIENT = apacheHttpClient;
        } else {
            CLIENT = new HttpsURLConnectionClient();
        }
    }

    /**
     * Holder for the static CLIENT only; never instantiated.
     */
    private RestApiClientFactory() {
    }
}
