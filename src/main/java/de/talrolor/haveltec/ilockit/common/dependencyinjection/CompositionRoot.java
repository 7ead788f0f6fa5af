/*
 * Application-wide root with no members, created in StartApplication.onCreate.
 */
package de.talrolor.haveltec.ilockit.common.dependencyinjection;

public class CompositionRoot {

}
