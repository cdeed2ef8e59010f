/*
 * Holds a contact as a vCard-like structure that Gson maps to and from JSON, and that crosses
 * Android process or component boundaries as a Parcelable. A contact edit model enters through
 * VcardDTO.fillFrom, which builds a fresh Description of names, organisation, e-mail and phone
 * entries. Each nested class writes its fields to a Parcel and reads them back in its protected
 * Parcel constructor, and each class's CREATOR calls that constructor, so the read order in every
 * constructor must match the write order in its writeToParcel. Description holds every piece of
 * contact data, and VcardDTO only wraps it under the JSON key "Description".
 */
package com.evrizo.mobile.android.rx.services.contacts.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import contactsync.ContactEditModel;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.annotations.SerializedName;
import util.StringUtils;

/**
 * Top-level wrapper whose only state is one Description, serialized by Gson under the key
 * "Description" and parcelled as a single nested Parcelable.
 */
public class VcardDTO implements Parcelable {

    /**
     * Starts as an empty Description, so a default-constructed VcardDTO returns a non-null value
     * from getDescription until a parcel read replaces it.
     */
    @SerializedName("Description")
    private Description description = new Description();

    /**
     * Replaces the default Description with whatever writeToParcel stored; if null was written,
     * description becomes null here.
     */
    public VcardDTO(Parcel in) {
        description = in.readParcelable(Description.class.getClassLoader());
    }

    /**
     * Discards the current Description rather than merging into it, so organisation and e-mail
     * left null in the model stay null instead of keeping earlier values.
     */
    public void fillFrom(ContactEditModel contactEditModel) {
        description = new Description();
        description.fillFrom(contactEditModel);
    }

    /**
     * Android uses this to rebuild VcardDTO instances from a Parcel; newArray only allocates an
     * empty typed array.
     */
    public static final Creator<VcardDTO> CREATOR = new Creator<VcardDTO>() {
        @Override
        public VcardDTO createFromParcel(Parcel in) {
            return new VcardDTO(in);
        }

        @Override
        public VcardDTO[] newArray(int size) {
            return new VcardDTO[size];
        }
    };

    /**
     * Used when Gson or fillFrom supplies the data; the field initializer has already set an empty
     * Description.
     */
    public VcardDTO() {

    }

    public Description getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeParcelable also writes the class name, which is why the constructor reads with
     * Description's class loader.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(description, flags);
    }

    /**
     * Contact body: three lists (phones, groups, custom fields), four single nullable parts
     * (e-mail, organisation, address, names) and a formatted-name string. The field names mirror
     * the JSON keys, which are the vCard property names.
     */
    public static class Description implements Parcelable {

        /**
         * The list fields start empty, but a parcel read or fillFrom can replace them;
         * createTypedArrayList yields null when null was written.
         */
        @SerializedName("TEL")
        List<Tel> TEL = new ArrayList<>();
        @SerializedName("group")
        List<Group> group = new ArrayList<>();
        @SerializedName("field")
        List<Field> field = new ArrayList<>();
        /**
         * The single-valued parts have no initializer and stay null until Gson, fillFrom or a
         * parcel read sets them.
         */
        @SerializedName("EMAIL")
        Email EMAIL;
        @SerializedName("ORG")
        Org ORG;
        @SerializedName("ADR")
        Adr ADR;
        @SerializedName("N")
        Names N;
        /**
         * fillFrom never sets FN, so after fillFrom it keeps whatever it held before, null for a
         * new Description.
         */
        @SerializedName("FN")
        String FN;

        /**
         * Reads in exactly the order writeToParcel writes: the three typed lists, then the four
         * Parcelables with their own class loaders, then FN.
         */
        protected Description(Parcel in) {
            TEL = in.createTypedArrayList(Tel.CREATOR);
            group = in.createTypedArrayList(Group.CREATOR);
            field = in.createTypedArrayList(Field.CREATOR);
            EMAIL = in.readParcelable(Email.class.getClassLoader());
            ORG = in.readParcelable(Org.class.getClassLoader());
            ADR = in.readParcelable(Adr.class.getClassLoader());
            N = in.readParcelable(Names.class.getClassLoader());
            FN = in.readString();
        }

        /**
         * Family and given name plus a parseType string that no code here sets; fillFrom fills
         * only Family and Given.
         */
        public static class Names implements Parcelable {
            @SerializedName("Family")
            String Family;
            @SerializedName("parseType")
            String parseType;
            @SerializedName("Given")
            String Given;

            public Names() {

            }

            public void setFamily(String family) {
                Family = family;
            }

            public void setGiven(String given) {
                Given = given;
            }

            /**
             * Order Family, parseType, Given must stay in step with writeToParcel below.
             */
            protected Names(Parcel in) {
                Family = in.readString();
                parseType = in.readString();
                Given = in.readString();
            }

            public static final Creator<Names> CREATOR = new Creator<Names>() {
                @Override
                public Names createFromParcel(Parcel in) {
                    return new Names(in);
                }

                @Override
                public Names[] newArray(int size) {
                    return new Names[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(Family);
                dest.writeString(parseType);
                dest.writeString(Given);
            }

            /**
             * Given name first, then family name, joined by a colon; a missing part prints as
             * "null".
             */
            @Override
            public String toString() {
                return Given + ":" + Family;
            }
        }

        /**
         * One phone number with a list of type labels; the hasXType helpers look for a label
         * anywhere in that list.
         */
        public static class Tel implements Parcelable {
            @SerializedName("value")
            String value;
            @SerializedName("type")
            List<Type> type;
            @SerializedName("parseType")
            String parseType;

            /**
             * The type list goes through Type.CREATOR, so each label is rebuilt from its single
             * resource string.
             */
            protected Tel(Parcel in) {
                value = in.readString();
                type = in.createTypedArrayList(Type.CREATOR);
                parseType = in.readString();
            }

            public static final Creator<Tel> CREATOR = new Creator<Tel>() {
                @Override
                public Tel createFromParcel(Parcel in) {
                    return new Tel(in);
                }

                @Override
                public Tel[] newArray(int size) {
                    return new Tel[size];
                }
            };

            /**
             * Joins the type labels with a comma between them.
             */
            public String joinTypes() {
                return StringUtils.join(type, ",");
            }

            /**
             * Returns true at the first home label. The type list must be non-null here; a Tel
             * built by fillFrom always has a one-element list.
             */
            public boolean hasHomeType() {
                for (Type typeItem : type) {
                    if (typeItem.isHome()) {
                        return true;
                    }
                }
                return false;
            }

            public boolean hasFaxType() {
                for (Type typeItem : type) {
                    if (typeItem.isFax()) {
                        return true;
                    }
                }
                return false;
            }

            public boolean hasWorkType() {
                for (Type typeItem : type) {
                    if (typeItem.isWork()) {
                        return true;
                    }
                }
                return false;
            }

            /**
             * Matches either a "cell" or a "mobile" label, because Type.isCellOrMobile accepts
             * both spellings.
             */
            public boolean hasCellType() {
                for (Type typeItem : type) {
                    if (typeItem.isCellOrMobile()) {
                        return true;
                    }
                }
                return false;
            }

            public String getValue() {
                return value;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(value);
                dest.writeTypedList(type);
                dest.writeString(parseType);
            }

            /**
             * Leaves type null until setType is called, which the type helpers and toString depend
             * on.
             */
            public Tel() {

            }

            public void setType(List<Type> type) {
                this.type = type;
            }

            public void setValue(String value) {
                this.value = value;
            }

            /**
             * Prints the number, a colon, then the list's own toString, e.g. a cell label gives
             * value followed by ":[cell]".
             */
            @Override
            public String toString() {
                return value + ":" + type.toString();
            }
        }

        /**
         * Organisation name and unit; fillFrom sets only the name, so Orgunit stays null for
         * edited contacts.
         */
        public static class Org implements Parcelable {
            @SerializedName("Orgname")
            String Orgname;
            @SerializedName("Orgunit")
            String Orgunit;
            @SerializedName("parseType")
            String parseType;

            /**
             * Reads Orgname, Orgunit, parseType in the same order writeToParcel writes them.
             */
            protected Org(Parcel in) {
                Orgname = in.readString();
                Orgunit = in.readString();
                parseType = in.readString();
            }

            public static final Creator<Org> CREATOR = new Creator<Org>() {
                @Override
                public Org createFromParcel(Parcel in) {
                    return new Org(in);
                }

                @Override
                public Org[] newArray(int size) {
                    return new Org[size];
                }
            };

            public String getOrgname() {
                return Orgname;
            }

            public String getOrgunit() {
                return Orgunit;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(Orgname);
                dest.writeString(Orgunit);
                dest.writeString(parseType);
            }

            public Org() {

            }

            public void setOrgname(String orgname) {
                Orgname = orgname;
            }

            @Override
            public String toString() {
                return Orgname + ":" + Orgunit;
            }
        }

        /**
         * Postal address read only from JSON or a Parcel; nothing here builds one from the edit
         * model.
         */
        public static class Adr implements Parcelable {
            @SerializedName("type")
            Type type;
            @SerializedName("Country")
            String Country;
            @SerializedName("Locality")
            String Locality;
            @SerializedName("Street")
            String Street;
            @SerializedName("Pcode")
            String Pcode;
            @SerializedName("parseType")
            String parseType;

            /**
             * Reads four address strings then parseType, matching the five writes in
             * writeToParcel.
             */
            protected Adr(Parcel in) {
                Country = in.readString();
                Locality = in.readString();
                Street = in.readString();
                Pcode = in.readString();
                parseType = in.readString();
            }

            public static final Creator<Adr> CREATOR = new Creator<Adr>() {
                @Override
                public Adr createFromParcel(Parcel in) {
                    return new Adr(in);
                }

                @Override
                public Adr[] newArray(int size) {
                    return new Adr[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(Country);
                dest.writeString(Locality);
                dest.writeString(Street);
                dest.writeString(Pcode);
                dest.writeString(parseType);
            }

            public String getCountry() {
                return Country;
            }

            public String getLocality() {
                return Locality;
            }

            public String getStreet() {
                return Street;
            }

            public String getPcode() {
                return Pcode;
            }
        }

        /**
         * A single type label, such as home or fax, held in resource; Tel and Email both use it.
         */
        public static class Type implements Parcelable {

            @SerializedName("resource")
            String resource;

            protected Type(Parcel in) {
                resource = in.readString();
            }

            public static final Creator<Type> CREATOR = new Creator<Type>() {
                @Override
                public Type createFromParcel(Parcel in) {
                    return new Type(in);
                }

                @Override
                public Type[] newArray(int size) {
                    return new Type[size];
                }
            };

            /**
             * Each predicate compares resource with one literal through StringUtils.isEqual, so a
             * label matches only that exact text.
             */
            public boolean isHome() {
                return StringUtils.isEqual(resource, "home");
            }

            public boolean isWork() {
                return StringUtils.isEqual(resource, "work");
            }

            public boolean isFax() {
                return StringUtils.isEqual(resource, "fax");
            }

            /**
             * Two spellings count as one category, so "cell" and "mobile" both yield true.
             */
            public boolean isCellOrMobile() {
                return StringUtils.isEqual(resource, "cell") || StringUtils.isEqual(resource, "mobile");
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(resource);
            }

            public Type() {

            }

            public void setResource(String resource) {
                this.resource = resource;
            }

            @Override
            public String toString() {
                return resource;
            }
        }

        /**
         * One e-mail address with an optional single Type; fillFrom sets only the value.
         */
        public static class Email implements Parcelable {
            @SerializedName("value")
            String value;
            @SerializedName("parseType")
            String parseType;
            @SerializedName("type")
            Type type;

            /**
             * The nested Type is read with writeParcelable's class-name header, so a null type
             * round-trips as null.
             */
            protected Email(Parcel in) {
                value = in.readString();
                parseType = in.readString();
                type = in.readParcelable(Type.class.getClassLoader());
            }

            public static final Creator<Email> CREATOR = new Creator<Email>() {
                @Override
                public Email createFromParcel(Parcel in) {
                    return new Email(in);
                }

                @Override
                public Email[] newArray(int size) {
                    return new Email[size];
                }
            };

            public Type getType() {
                return type;
            }

            public String getValue() {
                return value;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(value);
                dest.writeString(parseType);
                dest.writeParcelable(type, flags);
            }

            public Email() {

            }

            public void setValue(String value) {
                this.value = value;
            }

            @Override
            public String toString() {
                return value + ":" + type;
            }
        }

        /**
         * Free-form id/value pair kept only for reading; nothing here sets it except Gson or a
         * parcel read.
         */
        public static class Field implements Parcelable {
            @SerializedName("value")
            String value;

            @SerializedName("id")
            String id;

            protected Field(Parcel in) {
                value = in.readString();
                id = in.readString();
            }

            public static final Creator<Field> CREATOR = new Creator<Field>() {
                @Override
                public Field createFromParcel(Parcel in) {
                    return new Field(in);
                }

                @Override
                public Field[] newArray(int size) {
                    return new Field[size];
                }
            };

            public String getValue() {
                return value;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(value);
                dest.writeString(id);
            }

            public String getId() {
                return id;
            }

            @Override
            public String toString() {
                return value + ":" + id;
            }
        }

        /**
         * A group membership value that comes only from JSON or a Parcel; toString prints the bare
         * value.
         */
        public static class Group implements Parcelable {
            @SerializedName("value")
            String value;
            @SerializedName("parseType")
            String parseType;

            protected Group(Parcel in) {
                value = in.readString();
                parseType = in.readString();
            }

            public static final Creator<Group> CREATOR = new Creator<Group>() {
                @Override
                public Group createFromParcel(Parcel in) {
                    return new Group(in);
                }

                @Override
                public Group[] newArray(int size) {
                    return new Group[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(value);
                dest.writeString(parseType);
            }

            @Override
            public String toString() {
                return value;
            }
        }

        /**
         * Used by Gson and VcardDTO's field initializer; every list starts empty and every single
         * part null.
         */
        public Description() {

        }

        /**
         * Copies the edit model into this object. Names and the phone list are always replaced,
         * organisation and e-mail only when the model has them, and group, field, ADR and FN are
         * left untouched.
         */
        public void fillFrom(ContactEditModel model) {
            // A Names is created even when both model names are null, so N is never null after
            // this call.
            N = new Names();
            N.setFamily(model.lastName);
            N.setGiven(model.firstName);
            // With a null organisation the existing ORG is kept as it was; on a fresh Description
            // that means it stays null.
            if (model.organisation != null) {
                ORG = new Org();
                ORG.setOrgname(model.organisation);
            }
            if (model.email != null) {
                EMAIL = new Email();
                EMAIL.setValue(model.email);
            }
            // A new list replaces any earlier phones, so calling fillFrom twice does not duplicate
            // entries.
            TEL = new ArrayList<>();
            for (JSONObject item : model.phoneNumbers) {
                Tel num = new Tel();
                List<Type> typeList = new ArrayList<>();
                try {
                    // getString throws when "phoneNumber" is absent. The catch then skips setType
                    // as well, and the entry is left out of TEL.
                    num.setValue(item.getString("phoneNumber"));
                    Type type = new Type();
                    // optString gives an empty string when "type" is absent, so a number with no
                    // type still gets one Type whose resource is empty. For example,
                    // {"phoneNumber":"555","type":"cell"} becomes a Tel with value "555" and types
                    // [cell], and hasCellType returns true.
                    type.setResource(item.optString("type"));
                    typeList.add(type);
                    num.setType(typeList);

                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                TEL.add(num);
            }
        }

        public Adr getAdr() {
            return ADR;
        }

        public Email getEmail() {
            return EMAIL;
        }

        public List<Field> getField() {
            return field;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public Org getOrg() {
            return ORG;
        }

        public List<Tel> getTel() {
            return TEL;
        }

        /**
         * Rebuilds a Description through the protected Parcel constructor.
         */
        public static final Creator<Description> CREATOR = new Creator<Description>() {
            @Override
            public Description createFromParcel(Parcel in) {
                return new Description(in);
            }

            @Override
            public Description[] newArray(int size) {
                return new Description[size];
            }
        };

        /**
         * Write order is TEL, group, field, EMAIL, ORG, ADR, N, FN; any change here must be made
         * identically in the Parcel constructor.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(TEL);
            dest.writeTypedList(group);
            dest.writeTypedList(field);
            dest.writeParcelable(EMAIL, flags);
            dest.writeParcelable(ORG, flags);
            dest.writeParcelable(ADR, flags);
            dest.writeParcelable(N, flags);
            dest.writeString(FN);
        }

        /**
         * Builds FN:<names>:<org>:<email>:<fields>:<groups>:<phones>, putting a "no ..."
         * placeholder for each null part; FN is appended directly, so a null FN prints as "null".
         */
        @Override
        public String toString() {
            return new StringBuilder()
                    .append(FN)
                    .append(":<")
                    .append(N != null ? N.toString() : "no names")
                    .append(">:<")
                    .append(ORG != null ? ORG.toString() : "no org")
                    .append(">:<")
                    .append(EMAIL != null ? EMAIL.toString() : "no email")
                    .append(">:<")
                    .append(field != null ? field.toString() : "no field")
                    .append(">:<")
                    .append(group != null ? group.toString() : "no group")
                    .append(">:<")
                    .append(TEL != null ? TEL.toString() : "no tel")
                    .append(">")
                    .toString();
        }
    }

}
