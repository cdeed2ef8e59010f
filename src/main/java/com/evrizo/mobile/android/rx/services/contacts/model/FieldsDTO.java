package com.evrizo.mobile.android.rx.services.contacts.model;

import java.util.ArrayList;
import java.util.List;

import w8.c_2;

public class FieldsDTO {

    /**
     * Starts empty. FieldDTO is an inner class, so each one belongs to a FieldsDTO instance.
     */
    @c_2("field")
    public List<FieldDTO> field = new ArrayList<>();


    public class FieldDTO {
        @c_2("id")
        public String id;
        @c_2("label")
        public String label;
        @c_2("editable")
        public boolean editable;
        @c_2("currentValue")
        public String currenValue;
        @c_2("requestedValue")
        public String requestedValue;
    }
}
