package com.belrazo.binder.model.entity;

/**
 * Files a flow refers to.
 */
public class FlowReference extends BinderReference {
}
