package ru.rentenix.view;

/**
 * Implemented by the demo screens. The demo action bar and the demo tip dialog call back into the
 * screen through it.
 */
public interface DemoCallbacks {

    /**
     * Shows the tip bubble when it is hidden and hides it when it is shown.
     */
    void toogleBubbleVisibility();

    /**
     * Goes on with the demo once the user has closed a tip dialog.
     */
    void startScreen();
}
