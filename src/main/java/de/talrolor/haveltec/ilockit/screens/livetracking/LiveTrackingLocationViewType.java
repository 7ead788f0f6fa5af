/*
 * Names two location view kinds, HEADER and SUB, with no further data.
 */
package de.talrolor.haveltec.ilockit.screens.livetracking;

public enum LiveTrackingLocationViewType {
    HEADER,
    SUB
}
