/*
 * Read-only channel details: display name, URI, token, plus string resolution.
 */
package app.channel;

public interface ChannelInfo {

    String getDisplayName();

    String getUri();

    String getToken();

    String resolve(String str);

}
