package com.evrizo.mobile.android.rx.services.configuration.model;

import w8.c_2;

public class ActivityDTO {

    @c_2("available")
    public boolean available;
    /**
     * Named default_ because default is a reserved word in Java.
     */
    @c_2("default")
    public boolean default_;
    @c_2("id")
    public String id;
    @c_2("name")
    public String name;
    @c_2("stateName")
    public String stateName;
}
