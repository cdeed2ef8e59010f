/*
 * Wraps one contact-like object (a UserObject, team, org unit or member, LocalContact or
 * GoogleContact) and adds a contact type, sort letters, checked and search-result flags and an
 * order number. The static wrap overloads build instances, set the type and derive sort letters
 * from the first character of the name. Accessors such as getDisplayName, getEmail and getUserId
 * branch on the runtime type of the wrapped object. They fall back to an empty string, null or
 * false for types that lack the field. toObject turns the entity types into fresh value objects
 * and passes local and Google contacts through unchanged.
 */
package com.belrazo.binder.ui.vo;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.BizGroupUnit;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.ui.util.UserNameUtil;

import java.util.Locale;

/**
 * T is unbounded, so each accessor tests the stored object with instanceof. An object matching
 * none of the known types reaches toString in getDisplayName and getFirstName, and gets empty,
 * null or false results elsewhere.
 */
public class ContactInfo<T> implements Cloneable {

    /**
     * Zero is also the int default, so an instance made with the constructor alone reports
     * CONTACT_TYPE_NONE until setType is called.
     */
    public static final int CONTACT_TYPE_NONE = 0;
    public static final int CONTACT_TYPE_LOCAL = 1;
    public static final int CONTACT_TYPE_GOOGLE = 2;
    public static final int CONTACT_TYPE_BELRAZO = 3;
    public static final int CONTACT_TYPE_ORG_MEMBER = 4;
    public static final int CONTACT_TYPE_ORG = 5;
    public static final int CONTACT_TYPE_TEAM_MEMBER = 6;
    public static final int CONTACT_TYPE_TEAM = 7;

    private T userObject;
    private int type;
    /**
     * Null after plain construction. Each wrap overload sets it to an upper-case letter, a
     * getChineseSortLetters result, "#" or, for org units, the empty string.
     */
    private String sortLetters;
    private boolean checked;
    /**
     * Cache filled lazily by getDisplayName or set directly through setDisplayName.
     */
    private String displayName;
    private boolean searchResult = false;
    /**
     * Stays at Float.MAX_VALUE unless set; only the BizGroupUnit and BizGroupMember wrap overloads
     * copy an order number from the entity.
     */
    private float         orderNumber = Float.MAX_VALUE;

    public ContactInfo(T userObject) {
        setUserObject(userObject);
    }

    /**
     * The other getInitials overloads route here. When the separate names are empty, they pass an
     * email or a single name as firstName with a null lastName.
     */
    public static String getInitials(String firstName, String lastName) {
        return UserNameUtil.getInitials(firstName, lastName);
    }

    /**
     * Dispatches by runtime type to the UserObject, BizGroupUnit or UserTeam overload, tested in
     * that order. Null and entities of any other type give null.
     */
    public static ContactInfo wrap(EntityBase entity) {
        if (entity == null) {
            return null;
        }
        if (entity instanceof UserObject) {
            return ContactInfo.wrap((UserObject) entity);
        } else if (entity instanceof BizGroupUnit) {
            return ContactInfo.wrap((BizGroupUnit) entity);
        } else if (entity instanceof UserTeam) {
            return ContactInfo.wrap((UserTeam) entity);
        }

        return null;
    }

    @Override
    public Object clone() {
        // Object.clone makes a shallow copy: the copy shares the wrapped object and keeps the
        // cached display name, sort letters and flags. super.clone does not throw for a Cloneable
        // class, so o is assigned.
        ContactInfo o = null;
        try {
            o = (ContactInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * Computes the name once and caches it in displayName, and setUserObject does not clear that
     * cache. A null wrapped object caches the empty string. If the per-type lookup yields null,
     * nothing usable is cached and the lookup runs again on the next call.
     */
    public String getDisplayName() {
        if (displayName != null) {
            return displayName;
        }

        if (userObject == null) {
            displayName = "";
            return displayName;
        }

        if (userObject instanceof UserObject) {
            displayName = UserNameUtil.getDisplayName((UserObject) userObject);
        } else if (userObject instanceof UserTeam) {
            displayName = ((UserTeam) userObject).getName();
        } else if (userObject instanceof BizGroupUnit) {
            displayName = ((BizGroupUnit) userObject).getName();
        } else if (userObject instanceof LocalContact) {
            displayName = ((LocalContact) userObject).getName();
        } else if (userObject instanceof GoogleContact) {
            displayName = ((GoogleContact) userObject).getName();
        } else {
            displayName = userObject.toString();
        }
        return displayName;
    }

    public String getEmail() {
        if (userObject instanceof UserObject) {
            return ((UserObject) userObject).getEmail();
        } else if (userObject instanceof LocalContact) {
            return ((LocalContact) userObject).getEmail();
        } else if (userObject instanceof GoogleContact) {
            return ((GoogleContact) userObject).getEmail();
        } else {
            return "";
        }

    }

    /**
     * Only a UserObject has an extension number; every other wrapped type gives the empty string.
     */
    public String getExtPhoneNum() {
        if (userObject instanceof UserObject) {
            return ((UserObject) userObject).getExtPhoneNum();
        }
        return "";
    }

    /**
     * Not cached, unlike getDisplayName. Only a UserObject yields a first name proper; every other
     * known type returns its full name, and a null wrapped object gives the empty string.
     */
    public String getFirstName() {
        if (userObject == null) {
            return "";
        }
        if (userObject instanceof UserObject) {
            return UserNameUtil.getActorFirstName((UserObject) userObject);
        } else if (userObject instanceof UserTeam) {
            return ((UserTeam) userObject).getName();
        } else if (userObject instanceof BizGroupUnit) {
            return ((BizGroupUnit) userObject).getName();
        } else if (userObject instanceof LocalContact) {
            return ((LocalContact) userObject).getName();
        } else if (userObject instanceof GoogleContact) {
            return ((GoogleContact) userObject).getName();
        } else {
            return userObject.toString();
        }
    }

    /**
     * Non-UserObject wrappers give null here, as in getUniqueId, whereas the phone and email
     * getters give an empty string.
     */
    public String getOrgId() {
        if (userObject instanceof UserObject) {
            return ((UserObject) userObject).getOrgId();
        }
        return null;
    }

    /**
     * GoogleContact is not consulted here, so a wrapped GoogleContact yields the empty string.
     */
    public String getPhoneNum() {
        if (userObject instanceof UserObject) {
            return ((UserObject) userObject).getPhoneNum();
        } else if (userObject instanceof LocalContact) {
            return ((LocalContact) userObject).getPhoneNum();
        } else {
            return "";
        }
    }

    public String getUniqueId() {
        if (userObject instanceof UserObject) {
            return ((UserObject) userObject).getUniqueId();
        }
        return null;
    }

    public String getUserId() {
        if (userObject == null) {
            return null;
        }
        // Checked before the other branches, so a BinderMember flagged as a team answers with its
        // team's id. Otherwise a UserObject gives its user id and a UserTeam its team id.
        if (userObject instanceof BinderMember && ((BinderMember) userObject).isTeam()) {
            return ((BinderMember) userObject).getTeam().getTeamId();
        }
        if (userObject instanceof UserObject) {
            return ((UserObject) userObject).getUserId();
        } else if (userObject instanceof UserTeam) {
            return ((UserTeam) userObject).getTeamId();
        }
        return null;
    }

    public String getWorkPhoneNum() {
        if (userObject instanceof UserObject) {
            return ((UserObject) userObject).getWorkPhoneNum();
        } else {
            return "";
        }
    }

    public boolean isMyself() {
        if (userObject instanceof UserObject) {
            return ((UserObject) userObject).isMyself();
        } else {
            return false;
        }
    }

    /**
     * UserObject, UserTeam and BizGroupUnit are turned into new value objects through copyFrom,
     * while LocalContact and GoogleContact come back as the same instance. Null and other types
     * give null.
     */
    public Object toObject() {
        if (userObject == null) {
            return null;
        }
        if (userObject instanceof UserObject) {
            UserObjectVO vo = new UserObjectVO();
            vo.copyFrom((UserObject) userObject);
            return vo;
        } else if (userObject instanceof UserTeam) {
            UserTeamVO vo = new UserTeamVO();
            vo.copyFrom((UserTeam) userObject);
            return vo;
        } else if (userObject instanceof BizGroupUnit) {
            BizGroupUnitVO vo = new BizGroupUnitVO();
            vo.copyFrom((BizGroupUnit) userObject);
            return vo;
        } else if (userObject instanceof LocalContact) {
            return (LocalContact) userObject;
        } else if (userObject instanceof GoogleContact) {
            return (GoogleContact) userObject;
        }
        return null;
    }

    /**
     * Returns the wrapped instance itself, or null for any other type.
     */
    public UserObject toUserObject() {
        if (userObject instanceof UserObject) {
            return (UserObject) userObject;
        }
        return null;
    }

    /**
     * Falls back to the email as the first name when both name parts are null or empty; a null
     * user gives null.
     */
    public static String getInitials(UserObject user) {
        if (user == null) {
            return null;
        }
        String firstName = user.getFirstName();
        String lastName = user.getLastName();
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            return getInitials(user.getEmail(), null);
        }
        return getInitials(firstName, lastName);
    }

    /**
     * Tries first and last name, then the single name field, then the email, each later source
     * used only when the earlier ones are empty.
     */
    public static String getInitials(SessionRoster roster) {
        if (roster == null) {
            return null;
        }
        String firstName = roster.getFirstName();
        String lastName = roster.getLastName();
        String name = roster.getName();
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            if (TextUtils.isEmpty(name)) {
                return getInitials(roster.getEmail(), null);
            }
            return getInitials(name, null);
        }
        return getInitials(firstName, lastName);
    }

    public static ContactInfo<UserObject> wrap(UserObject o) {
        // Unlike wrap(EntityBase), a null o is not guarded and fails at getName.
        ContactInfo<UserObject> ci = new ContactInfo<>(o);

        // The email replaces an empty name only for deriving sort letters; the display name is
        // resolved separately by getDisplayName.
        String name = o.getName();
        if (TextUtils.isEmpty(name)) {
            name = o.getEmail();
        }
        if (TextUtils.isEmpty(name)) {
            ci.setSortLetters("#");
        } else {
            // Only one UTF-16 unit is taken, so a name that starts with a surrogate pair falls to
            // "#". toUpperCase uses Locale.ROOT: "é" becomes "É", which fails [A-Z] and
            // gets "#".
            String first = name.substring(0, 1).toUpperCase(Locale.ROOT);
            // Worked example: name "alice" gives "A", and a null name with email "zoe" gives "Z".
            // A first character between U+4E00 and U+9FA5 goes to getChineseSortLetters.
            if (first.matches("[A-Z]")) {
                // 使用大写字母
                ci.setSortLetters(first.toUpperCase());
            } else if (first.matches("[\u4e00-\u9fa5]+")) {
                // 使用汉语拼音
                ci.setSortLetters(UserNameUtil.getChineseSortLetters(first));
            } else {
                // Anything else, such as a leading "7" or "(", gets "#".
                ci.setSortLetters("#");
            }
        }
        ci.setType(CONTACT_TYPE_BELRAZO);

        return ci;
    }

    public static ContactInfo<BizGroupUnit> wrap(BizGroupUnit org) {
        ContactInfo<BizGroupUnit> ci = new ContactInfo<>(org);

        // No letter comes from the name: sort letters are the empty string, and the unit's own
        // order number replaces the Float.MAX_VALUE default.
        ci.setSortLetters("");
        ci.setType(CONTACT_TYPE_ORG);
        ci.setOrderNumber(org.getOrderNumber());

        return ci;
    }

    /**
     * wrap(EntityBase) never dispatches here, so a BizGroupMember must be wrapped through this
     * overload directly.
     */
    public static ContactInfo<BizGroupMember> wrap(BizGroupMember member) {
        ContactInfo<BizGroupMember> ci = new ContactInfo<>(member);

        String name = member.getName();
        if (TextUtils.isEmpty(name)) {
            ci.setSortLetters("#");
        } else {
            // Same letter rules as wrap(UserObject), but with no email fallback: an empty name
            // goes straight to "#".
            String first = name.substring(0, 1).toUpperCase(Locale.ROOT);
            if (first.matches("[A-Z]")) {
                // 使用大写字母
                ci.setSortLetters(first.toUpperCase());
            } else if (first.matches("[\u4e00-\u9fa5]+")) {
                // 使用汉语拼音
                ci.setSortLetters(UserNameUtil.getChineseSortLetters(first));
            } else {
                ci.setSortLetters("#");
            }
        }
        ci.setType(CONTACT_TYPE_ORG_MEMBER);
        ci.setOrderNumber(member.getOrderNumber());

        return ci;
    }

    /**
     * Sort letters come from the team name alone, and the order number keeps its Float.MAX_VALUE
     * default.
     */
    public static ContactInfo<UserTeam> wrap(UserTeam team) {
        ContactInfo<UserTeam> ci = new ContactInfo<>(team);

        String name = team.getName();
        if (TextUtils.isEmpty(name)) {
            ci.setSortLetters("#");
        } else {
            String first = name.substring(0, 1).toUpperCase(Locale.ROOT);
            if (first.matches("[A-Z]")) {
                // 使用大写字母
                ci.setSortLetters(first.toUpperCase());
            } else if (first.matches("[\u4e00-\u9fa5]+")) {
                // 使用汉语拼音
                ci.setSortLetters(UserNameUtil.getChineseSortLetters(first));
            } else {
                ci.setSortLetters("#");
            }
        }
        ci.setType(CONTACT_TYPE_TEAM);

        return ci;
    }

    /**
     * Same letter rules as the team overload; only the type differs, CONTACT_TYPE_LOCAL here.
     */
    public static ContactInfo<LocalContact> wrap(LocalContact lc) {
        ContactInfo<LocalContact> ci = new ContactInfo<>(lc);

        String name = lc.getName();
        if (TextUtils.isEmpty(name)) {
            ci.setSortLetters("#");
        } else {
            String first = name.substring(0, 1).toUpperCase(Locale.ROOT);
            if (first.matches("[A-Z]")) {
                // 使用大写字母
                ci.setSortLetters(first.toUpperCase());
            } else if (first.matches("[\u4e00-\u9fa5]+")) {
                // 使用汉语拼音
                ci.setSortLetters(UserNameUtil.getChineseSortLetters(first));
            } else {
                ci.setSortLetters("#");
            }
        }
        ci.setType(CONTACT_TYPE_LOCAL);

        return ci;
    }

    /**
     * Identical to the LocalContact overload apart from setting CONTACT_TYPE_GOOGLE.
     */
    public static ContactInfo<GoogleContact> wrap(GoogleContact gc) {
        ContactInfo<GoogleContact> ci = new ContactInfo<>(gc);

        String name = gc.getName();
        if (TextUtils.isEmpty(name)) {
            ci.setSortLetters("#");
        } else {
            String first = name.substring(0, 1).toUpperCase(Locale.ROOT);
            if (first.matches("[A-Z]")) {
                // 使用大写字母
                ci.setSortLetters(first.toUpperCase());
            } else if (first.matches("[\u4e00-\u9fa5]+")) {
                // 使用汉语拼音
                ci.setSortLetters(UserNameUtil.getChineseSortLetters(first));
            } else {
                ci.setSortLetters("#");
            }
        }
        ci.setType(CONTACT_TYPE_GOOGLE);

        return ci;
    }

    public static String getChineseSortLetters(String initial) {
        return UserNameUtil.getChineseSortLetters(initial);
    }

    public float getOrderNumber() {
        return orderNumber;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public int getType() {
        return type;
    }

    public T getUserObject() {
        return userObject;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isSearchResult() {
        return searchResult;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Overrides the cached display name; passing null makes the next getDisplayName call recompute
     * it from the wrapped object.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setIsSearchResult(boolean isSearchResult) {
        this.searchResult = isSearchResult;
    }

    public void setOrderNumber(float orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Replaces only the wrapped object: type, sort letters, order number and any cached display
     * name stay as they were.
     */
    public void setUserObject(T userObject) {
        this.userObject = userObject;
    }


}
