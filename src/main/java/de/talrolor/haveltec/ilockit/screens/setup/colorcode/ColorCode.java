package de.talrolor.haveltec.ilockit.screens.setup.colorcode;

/**
 * One slot of the personal colour code: the colour number (0 to 3, 99 = empty) and whether the
 * slot is the one being edited.
 */
public class ColorCode {

    /**
     * Boxed so getCodeColor returns an Integer, but the int constructor means it is never null.
     */
    private final Integer codeColor;
    private final boolean selected;

    public ColorCode(int codeColor, boolean selected) {
        this.codeColor = codeColor;
        this.selected = selected;
    }

    public Integer getCodeColor() {
        return codeColor;
    }

    public boolean isSelected() {
        return selected;
    }
}
