package app.channel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * One message of the event channel, in a SIP-like text form. On the wire a message is a start
 * line naming its kind and type, header lines, an empty line and a body of Content-Length
 * characters:
 * <pre>
 * REQUEST MESSAGE sip:bob@example.org
 * Id: 3f1c...
 * From: "Alice" &lt;sip:alice@example.org&gt;
 * Content-Length: 5
 *
 * hello
 * </pre>
 * Start lines: "REQUEST type target", "RESPONSE type code reason", "RELIABLE_RESPONSE type code
 * reason", "ACK type" and "EVENT type". Responses and acks carry the Id of the request they
 * answer. The server opens a session with "EVENT CONNECTED" carrying Session-Id and Expires
 * (seconds). A poll body and a poll reply are any number of messages one after the other.
 */
public class EventMessage {

    public enum Kind {
        REQUEST,
        RESPONSE,
        RELIABLE_RESPONSE,
        ACK,
        EVENT
    }

    private static final String CRLF = "\r\n";

    private Kind kind;
    private String type;
    private String target = "";
    private int statusCode;
    private String reason = "";
    private final List<String[]> headers = new ArrayList<>();
    private String body = "";
    private Date sentTime;

    private EventMessage(Kind kind, String type) {
        this.kind = kind;
        this.type = type;
    }

    /** A request of this type (such as MESSAGE or SUBSCRIBE) to target, with a new id. */
    public static EventMessage newRequest(String type, String target) {
        EventMessage message = new EventMessage(Kind.REQUEST, type);
        message.target = target != null ? target : "";
        message.setHeader("Id", UUID.randomUUID().toString());
        return message;
    }

    /** The response to request, under the request's id and type. */
    public static EventMessage newResponse(EventMessage request, int statusCode, String reason) {
        EventMessage message = new EventMessage(Kind.RESPONSE, request.getType());
        message.setStatus(statusCode, reason);
        message.setHeader("Id", request.getId());
        return message;
    }

    /** Acknowledges a reliable response, under its id. */
    public static EventMessage newAck(EventMessage response) {
        EventMessage message = new EventMessage(Kind.ACK, response.getType());
        message.setHeader("Id", response.getId());
        return message;
    }

    /**
     * Every message in data, in order. Text that does not start a known kind ends the parse.
     */
    public static List<EventMessage> parseAll(String data) {
        List<EventMessage> messages = new ArrayList<>();
        if (data == null) {
            return messages;
        }
        int pos = 0;
        while (pos < data.length()) {
            // skip blank lines between messages
            while (data.startsWith(CRLF, pos)) {
                pos += 2;
            }
            int lineEnd = data.indexOf(CRLF, pos);
            if (pos >= data.length() || lineEnd < 0) {
                break;
            }
            String[] start = data.substring(pos, lineEnd).split(" ", 3);
            Kind kind;
            try {
                kind = Kind.valueOf(start[0]);
            } catch (IllegalArgumentException e) {
                break;
            }
            EventMessage message = new EventMessage(kind, start.length > 1 ? start[1] : null);
            if (start.length > 2) {
                if (kind == Kind.RESPONSE || kind == Kind.RELIABLE_RESPONSE) {
                    String[] status = start[2].split(" ", 2);
                    message.statusCode = Integer.parseInt(status[0]);
                    message.reason = status.length > 1 ? status[1] : "";
                } else {
                    message.target = start[2];
                }
            }
            pos = lineEnd + 2;
            while (true) {
                lineEnd = data.indexOf(CRLF, pos);
                if (lineEnd < 0) {
                    lineEnd = data.length();
                }
                String line = data.substring(pos, lineEnd);
                pos = Math.min(lineEnd + 2, data.length());
                if (line.isEmpty()) {
                    break;
                }
                int colon = line.indexOf(':');
                if (colon > 0) {
                    message.headers.add(new String[]{line.substring(0, colon).trim(), line.substring(colon + 1).trim()});
                }
                if (pos >= data.length()) {
                    break;
                }
            }
            int length = message.getIntHeader("Content-Length");
            int end = Math.min(pos + length, data.length());
            message.body = data.substring(pos, end);
            pos = end;
            messages.add(message);
        }
        return messages;
    }

    public Kind getKind() {
        return kind;
    }

    /** The request method, or for events the event's name (such as CONNECTED). */
    public String getType() {
        return type;
    }

    public String getId() {
        return getHeaderValue("Id");
    }

    /** The session a CONNECTED event opens. */
    public String getSessionId() {
        return getHeaderValue("Session-Id");
    }

    public Date getSentTime() {
        return sentTime;
    }

    public void setSentTime(Date sentTime) {
        this.sentTime = sentTime;
    }

    public void setStatus(int statusCode, String reason) {
        this.statusCode = statusCode;
        this.reason = reason;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body != null ? body : "";
    }

    /** Replaces every header of this name. */
    public void setHeader(String name, String value) {
        for (int i = headers.size() - 1; i >= 0; i--) {
            if (headers.get(i)[0].equalsIgnoreCase(name)) {
                headers.remove(i);
            }
        }
        addHeader(name, value);
    }

    /** Adds a header, keeping others of the same name. */
    public void addHeader(String name, String value) {
        headers.add(new String[]{name, value});
    }

    /** The first value of the header, or null. */
    public String getHeaderValue(String name) {
        for (String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                return header[1];
            }
        }
        return null;
    }

    /** The first value of the header as an address header, or null. */
    public Header getHeader(String name) {
        String value = getHeaderValue(name);
        return value != null ? new Header(value) : null;
    }

    /** The header's number; 0 when it is absent or no number. */
    public int getIntHeader(String name) {
        String value = getHeaderValue(name);
        try {
            return value != null ? Integer.parseInt(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The message in its wire form. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(kind.name()).append(' ').append(type);
        switch (kind) {
            case REQUEST:
                sb.append(' ').append(target);
                break;
            case RESPONSE:
            case RELIABLE_RESPONSE:
                sb.append(' ').append(statusCode).append(' ').append(reason);
                break;
            default:
                break;
        }
        sb.append(CRLF);
        for (String[] header : headers) {
            if (!"Content-Length".equalsIgnoreCase(header[0])) {
                sb.append(header[0]).append(": ").append(header[1]).append(CRLF);
            }
        }
        sb.append("Content-Length: ").append(body.length()).append(CRLF).append(CRLF).append(body);
        return sb.toString();
    }

    /**
     * An address header such as {@code "Alice" <sip:alice@example.org;gr=s1>;conversation-party-tag=t}.
     */
    public static class Header {

        private final String displayName;
        private final String uri;
        private final String params;

        Header(String value) {
            int open = value.indexOf('<');
            int close = open >= 0 ? value.indexOf('>', open) : -1;
            if (open >= 0 && close > open) {
                String name = value.substring(0, open).trim();
                if (name.startsWith("\"") && name.endsWith("\"") && name.length() >= 2) {
                    name = name.substring(1, name.length() - 1);
                }
                displayName = name.isEmpty() ? null : name;
                uri = value.substring(open + 1, close);
                params = value.substring(close + 1);
            } else {
                int semicolon = value.indexOf(';');
                displayName = null;
                uri = semicolon >= 0 ? value.substring(0, semicolon).trim() : value.trim();
                params = semicolon >= 0 ? value.substring(semicolon) : "";
            }
        }

        public String getDisplayName() {
            return displayName;
        }

        /** The URI between the angle brackets, with its own parameters. */
        public String getUri() {
            return uri;
        }

        /** The URI's user@host, without scheme and parameters. */
        public String getAddress() {
            String address = uri.startsWith("sip:") ? uri.substring(4) : uri;
            int semicolon = address.indexOf(';');
            return semicolon >= 0 ? address.substring(0, semicolon) : address;
        }

        /** A parameter of the header (after the URI), or null. */
        public String getParameter(String name) {
            for (String param : params.split(";")) {
                int eq = param.indexOf('=');
                String key = (eq >= 0 ? param.substring(0, eq) : param).trim();
                if (key.equalsIgnoreCase(name)) {
                    return eq >= 0 ? param.substring(eq + 1).trim() : "";
                }
            }
            return null;
        }
    }
}
