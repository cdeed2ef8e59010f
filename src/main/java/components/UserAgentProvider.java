package components;

/**
 * Gives the user agent that names the libraries in use.
 */
public interface UserAgentProvider {
    String getUserAgent();
}
