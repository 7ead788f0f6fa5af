package de.talrolor.haveltec.ilockit.screens.setup;

/**
 * Lets setup pages show errors or layouts, or jump to a pager position.
 */
public interface SetUpListener {
    void showErrorLayout(SetUpErrors setUpErrors);
    void showLayout(SetUpLayoutViews setUpLayoutViews);
    void skip(int position);
}
