package com.belrazo.binder.model.interactor;

/**
 * Lets the host app take part when an interactor posts content into a chat; interactors keep the
 * one a chat controller hands them.
 */
public interface CustomChatContentListener {
}
