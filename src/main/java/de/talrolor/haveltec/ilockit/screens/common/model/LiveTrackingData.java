/*
 * Holds one live-tracking position fix: coordinates, satellite count, an optional rotation, a
 * timestamp and the protocol it came from. Each constructor sets only its own arguments, so
 * omitted fields keep Java defaults (0, false, null), and the end-of-route flag can only be set
 * afterwards through its setter.
 */
package de.talrolor.haveltec.ilockit.screens.common.model;

import org.threeten.bp.ZonedDateTime;

public class LiveTrackingData {

  private double latitude;

  private double longitude;

  private int satellite;

  /**
   * False unless setEndOfRoute is called; no constructor sets it.
   */
  private boolean isEndOfRoute;

  private int rotation;

  private ZonedDateTime dateTime;

  private Protocol protocol;

  public LiveTrackingData(double latitude, double longitude)
  {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public LiveTrackingData(double latitude, double longitude, int satellite)
  {
    this.latitude  = latitude;
    this.longitude = longitude;
    this.satellite = satellite;
  }

  public LiveTrackingData(double latitude, double longitude, int satellite, ZonedDateTime dateTime)
  {
    this.latitude  = latitude;
    this.longitude = longitude;
    this.satellite = satellite;
    this.dateTime  = dateTime;
  }

  public LiveTrackingData(double latitude, double longitude, int satellite, ZonedDateTime dateTime, String protocol)
  {
    this.latitude  = latitude;
    this.longitude = longitude;
    this.satellite = satellite;
    this.dateTime  = dateTime;

    // A null protocol string throws NullPointerException here; a string other than "app" or
    // "topin" (matched case-sensitively) leaves protocol null.
    if (protocol.equals("app"))
    {
      this.protocol = Protocol.APP;
    }
    else if (protocol.equals("topin"))
    {
      this.protocol = Protocol.TOPIN;
    }
  }

  /**
   * The only constructor that sets rotation. It sets no protocol, so getProtocol returns null for
   * these points.
   */
  public LiveTrackingData(double latitude, double longitude, int satellite, int rotation, ZonedDateTime dateTime)
  {
    this.latitude  = latitude;
    this.longitude = longitude;
    this.satellite = satellite;
    this.rotation  = rotation;
    this.dateTime  = dateTime;
  }

  public int getSatellite()
  {
    return satellite;
  }

  public double getLatitude()
  {
    return latitude;
  }

  public double getLongitude()
  {
    return longitude;
  }

  public int getRotation()
  {
    return rotation;
  }

  public ZonedDateTime getDateTime()
  {
    return dateTime;
  }

  public Protocol getProtocol()
  {
    return protocol;
  }


  public enum Protocol {
    TOPIN,
    APP
  }

  public boolean isEndOfRoute()
  {
    return isEndOfRoute;
  }

  public void setEndOfRoute(boolean endOfRoute)
  {
    isEndOfRoute = endOfRoute;
  }
}
