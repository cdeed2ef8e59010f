package com.belrazo.binder.model.entity;

/**
 * A comment placed at a position on a page.
 */
public class BinderPositionComment extends BinderComment {
}
