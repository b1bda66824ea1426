package com.ixledex.ui;

/**
 * Receives the requests of the UI to its host, such as showing the on-screen keyboard of a touch
 * device while a text field has the focus.
 */
public interface UiListener {

    void showKeyboard();

    void hideKeyboard();
}
