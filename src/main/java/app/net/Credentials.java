/*
 * Holds a user name, domain, ticket and server address, all set once by the constructor; getDomain
 * is meant to be overridden by subclasses.
 */
package app.net;

public class Credentials {
    private String userName;
    private String userDomain;
    private String ticket;
    private String serverAddress;

    public Credentials(String userName, String userDomain, String ticket, String serverAddress) {
        this.userName = userName;
        this.userDomain = userDomain;
        this.ticket = ticket;
        this.serverAddress = serverAddress;
    }

    public String getDomain() {
        throw null;
    }
}
