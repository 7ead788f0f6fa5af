/*
 * Lists the three connection states the home screen's connection icon can show.
 */
package de.talrolor.haveltec.ilockit.screens.home;

public enum HomeStates {
  DISCONNECTED,
  INITIALIZING,
  CONNECTED,
}
