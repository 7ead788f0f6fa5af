/*
 * Lock actions passed to the home view; its lock animation acts only on OPENS and CLOSES.
 */
package de.talrolor.haveltec.ilockit.screens.home;

public enum LockOperations {
  OPENS,
  CLOSES,
  RECONNECTION,
  UNDEFINED,
}
