/*
 * Reports color code, state text and the final setup result.
 */
package de.talrolor.haveltec.ilockit.screens.setup;

public interface SetUpCallback {
    void colorCode(String colorCode);
    void stateUpdate(String state);
    void setUpSuccess(boolean success);
}
