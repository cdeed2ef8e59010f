package organisation;

import java.io.Serializable;

/**
 * An organisation linked to the user's collaboration account: the chat org id used for users of
 * the given domain. Read by Gson from the "linkedOrganisations" list of the credentials reply.
 */
public class LinkedOrganisation implements Serializable {

    private String domain;
    private String orgId;

    public String getDomain() {
        return domain;
    }

    public String getOrgId() {
        return orgId;
    }

    @Override
    public String toString() {
        return "LinkedOrganisation{" +
                "domain='" + domain + '\'' +
                ", orgId='" + orgId + '\'' +
                '}';
    }
}
