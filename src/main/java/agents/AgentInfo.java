package agents;

/**
 * A person in a group call log entry (the agent who took, was assigned or was forwarded the
 * call): {id, address (user@domain), name, number}. name is absent for numbers that are no user.
 */
public class AgentInfo {

    private String id;
    private String address;
    private String name;
    private String number;

    public String getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    /** The name to show; null when the agent has none. */
    public String getDisplayName() {
        return name;
    }

    /** What to show without a name: the number, else the address. */
    public String getFallbackName() {
        return number != null ? number : address;
    }
}
