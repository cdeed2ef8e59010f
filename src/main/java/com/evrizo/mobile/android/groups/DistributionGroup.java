/*
 * Holds one distribution group as the server describes it, with its nested roles, live statistics
 * and agents, and carries it between screens in a Parcel. The parcel constructor and writeToParcel
 * must agree field by field in the same order: id, the three strings, two flag bytes, the roles
 * list, the statistics object, then the agents list. Each nested type repeats this pairing of
 * constructor and writer for its own fields. A field added on one side only shifts every later
 * read and yields wrong values rather than an error.
 */
package com.evrizo.mobile.android.groups;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An ACD distribution group as the server describes it: {id, name, groupName, domain, loggedIn,
 * nightMode, roles:[{name}], statistics:{callCount, agentCount, freeAgentCount},
 * agents:[{id, firstName, lastName, skillSet, loggedIn}]}. loggedIn is the current user's agent
 * state in the group; agents is filled only when the group's agents were fetched. Parcelable so
 * that screens can hand groups to each other in their arguments.
 */
public class DistributionGroup implements Parcelable {

    private int id;
    private String name;
    private String groupName;
    private String domain;
    private boolean loggedIn;
    private boolean nightMode;
    /**
     * Roles and agents start as empty lists and statistics as a default object, so a group built
     * with the no-argument constructor can be iterated and queried without null checks; a call
     * count of -1 still marks the figures as not given.
     */
    private List<RoleDTO> roles = new ArrayList<>();
    private StatisticsDTO statistics = new StatisticsDTO();
    private List<AgentDTO> agents = new ArrayList<>();

    public DistributionGroup() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; each boolean comes back from one byte,
     * where any non-zero value is true.
     */
    protected DistributionGroup(Parcel in) {
        id = in.readInt();
        name = in.readString();
        groupName = in.readString();
        domain = in.readString();
        loggedIn = in.readByte() != 0;
        nightMode = in.readByte() != 0;
        // createTypedArrayList returns null when a null list was written, so after a round trip
        // roles and agents may be null instead of the empty defaults.
        roles = in.createTypedArrayList(RoleDTO.CREATOR);
        // The class loader lets the nested statistics class be found, since writeParcelable stores
        // its class name ahead of its fields; a null statistics object comes back as null.
        statistics = in.readParcelable(StatisticsDTO.class.getClassLoader());
        agents = in.createTypedArrayList(AgentDTO.CREATOR);
    }

    public static final Creator<DistributionGroup> CREATOR = new Creator<DistributionGroup>() {
        @Override
        public DistributionGroup createFromParcel(Parcel in) {
            return new DistributionGroup(in);
        }

        @Override
        public DistributionGroup[] newArray(int size) {
            return new DistributionGroup[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(groupName);
        dest.writeString(domain);
        // True is written as byte 1 and false as 0; for example, loggedIn true gives 1, and the
        // constructor's test 1 != 0 restores true.
        dest.writeByte((byte) (loggedIn ? 1 : 0));
        dest.writeByte((byte) (nightMode ? 1 : 0));
        // writeTypedList writes only each role's fields, not its class, so the reader must name
        // RoleDTO.CREATOR to rebuild them.
        dest.writeTypedList(roles);
        dest.writeParcelable(statistics, flags);
        dest.writeTypedList(agents);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    /** The name shown to the user. */
    public String getName() {
        return name;
    }

    /** The group's own name (its address without the domain), which the server knows it by. */
    public String getGroupName() {
        return groupName;
    }

    public String getDomain() {
        return domain;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public List<RoleDTO> getRoles() {
        return roles;
    }

    public StatisticsDTO getStatistics() {
        return statistics;
    }

    public List<AgentDTO> getAgents() {
        return agents;
    }

    /** One of the user's roles in the group, such as "agent" or "supervisor". */
    public static class RoleDTO implements Parcelable {

        private String name;

        /**
         * Built only from a parcel; the server data fills name directly.
         */
        protected RoleDTO(Parcel in) {
            name = in.readString();
        }

        public static final Creator<RoleDTO> CREATOR = new Creator<RoleDTO>() {
            @Override
            public RoleDTO createFromParcel(Parcel in) {
                return new RoleDTO(in);
            }

            @Override
            public RoleDTO[] newArray(int size) {
                return new RoleDTO[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getName() {
            return name;
        }
    }

    /** Live figures of the group; a negative call count means the server gives none. */
    public static class StatisticsDTO implements Parcelable {

        /**
         * Stays -1 until the server data or a parcel supplies a count, which is how a missing
         * figure is told apart from zero calls.
         */
        private int callCount = -1;
        private int agentCount;
        private int freeAgentCount;

        public StatisticsDTO() {
        }

        /**
         * Reads the three counts in the same order writeToParcel writes them.
         */
        protected StatisticsDTO(Parcel in) {
            callCount = in.readInt();
            agentCount = in.readInt();
            freeAgentCount = in.readInt();
        }

        public static final Creator<StatisticsDTO> CREATOR = new Creator<StatisticsDTO>() {
            @Override
            public StatisticsDTO createFromParcel(Parcel in) {
                return new StatisticsDTO(in);
            }

            @Override
            public StatisticsDTO[] newArray(int size) {
                return new StatisticsDTO[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(callCount);
            dest.writeInt(agentCount);
            dest.writeInt(freeAgentCount);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public int getCallCount() {
            return callCount;
        }

        public int getAgentCount() {
            return agentCount;
        }

        public int getFreeAgentCount() {
            return freeAgentCount;
        }
    }

    /**
     * An agent of the group. The id is the agent's address (user@domain). Serializable as well,
     * because screens keep agent lists in a serialized map.
     */
    public static class AgentDTO implements Parcelable, Serializable {

        private String id;
        private String firstName;
        private String lastName;
        private int skillSet;
        private boolean loggedIn;

        /**
         * Mirrors writeToParcel below: three strings, the skill set int, then the login flag as
         * one byte.
         */
        protected AgentDTO(Parcel in) {
            id = in.readString();
            firstName = in.readString();
            lastName = in.readString();
            skillSet = in.readInt();
            loggedIn = in.readByte() != 0;
        }

        public static final Creator<AgentDTO> CREATOR = new Creator<AgentDTO>() {
            @Override
            public AgentDTO createFromParcel(Parcel in) {
                return new AgentDTO(in);
            }

            @Override
            public AgentDTO[] newArray(int size) {
                return new AgentDTO[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(firstName);
            dest.writeString(lastName);
            dest.writeInt(skillSet);
            dest.writeByte((byte) (loggedIn ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getId() {
            return id;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public int getSkillSet() {
            return skillSet;
        }

        public boolean isLoggedIn() {
            return loggedIn;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof AgentDTO)) return false;
            AgentDTO other = (AgentDTO) o;
            // All five fields must match, so the same agent counts as a different one once its
            // login state or skill set changes; hashCode hashes the same five fields to stay
            // consistent with this in hash sets and maps.
            return skillSet == other.skillSet && loggedIn == other.loggedIn && Objects.equals(id, other.id)
                    && Objects.equals(firstName, other.firstName) && Objects.equals(lastName, other.lastName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, firstName, lastName, skillSet, loggedIn);
        }
    }
}
