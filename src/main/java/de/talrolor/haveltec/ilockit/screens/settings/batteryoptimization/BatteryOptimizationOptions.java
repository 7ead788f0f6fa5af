/*
 * Names the two switches that setBatteryOptimizationChecked can target.
 */
package de.talrolor.haveltec.ilockit.screens.settings.batteryoptimization;

enum BatteryOptimizationOptions {
    SMART_ENERGY_SAVING,
    AUTOMATIC_RECONNECT
}
