package com.belrazo.binder.model.entity;

/**
 * The binder a user-board entry (or a feed or flow) points to, addressed by its own object id.
 */
public class InnerBinder extends BinderObject {
}
