package com.belrazo.binder.model.entity;

/**
 * A category the user files binders under, kept under the user's object.
 */
public class UserCategory extends EntityBase {
}
