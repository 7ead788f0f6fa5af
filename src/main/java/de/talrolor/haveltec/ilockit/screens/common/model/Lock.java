/*
 * Models a lock with its identity, codes, battery, state, firmware and hardware versions, feature
 * flags and three histories (GPS fixes, lock states, alarms), each held as a nested type. Gson
 * annotations map JSON keys such as "mac", "lock_id", "gps", "last_lockstate" and "alarm" onto
 * fields. initWithDefaults builds a placeholder lock that isSupposedInDefaultState later
 * recognises, so the literals in both methods must stay equal. The long-term key is kept only as
 * Base64 text and is converted to and from raw bytes through Utils, with the lock's name passed
 * along.
 */
package de.talrolor.haveltec.ilockit.screens.common.model;

import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import de.talrolor.haveltec.ilockit.helper.Utils;

import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.ZonedDateTime;

public class Lock {

  /**
   * Sentinel battery value -1 that initWithDefaults puts into the placeholder lock;
   * isSupposedInDefaultState does not look at it.
   */
  public static final int UNKNOWN_BATTERY_LEVEL = -1;

  /**
   * Gson reads and writes this under the JSON key "mac"; isSupposedInDefaultState compares it with
   * the placeholder MAC literal.
   */
  @SerializedName("mac")
  private String macAddress;

  @SerializedName("lock_id")
  private String lockId;

  private String name;

  private String nickName;

  @SerializedName("pers_code")
  private String persCode;

  @SerializedName("share_code")
  private String shareCode;

  private int batteryLevel;

  private int lockState;

  private double gpsLat;

  private double gpsLong;

  /**
   * Base64 text of the encrypted long-term key. getLongTermKey and setLongTermKey convert between
   * this text and raw bytes, and toString leaves it out.
   */
  private String longTerm;

  @SerializedName("firmware_version")
  private int firmwareVersion;

  @SerializedName("hardware_version")
  private int hardwareVersion;

  private boolean isDoNotDisturbModeActivated;

  private boolean isFirebaseAnalyticsSend;

  private boolean isILockITPlus;

  private boolean isLogginOn;

  private boolean isNoBond;

  private boolean isGPS;

  private String authId;

  private String uniqueGPSId;

  private String expireDate;

  private String hardwareId;

  private boolean isFirmwareDownloaded;

  /**
   * Numeric id, set only by the 24-argument constructor or setId, and 0 otherwise.
   */
  private int id;

  /**
   * Filled from the JSON key "gps", or through setLockGpsDataData. It stays null until then, and
   * setGpsData replaces it with a one-element list.
   */
  @SerializedName("gps")
  private List<LockGPSData> lockGpsDataData;

  /**
   * Filled from the JSON key "last_lockstate"; setLockstates(int, ZonedDateTime) replaces it with
   * a one-element list.
   */
  @SerializedName("last_lockstate")
  private List<Lockstate> lockstates;

  /**
   * Filled from the JSON key "alarm"; setAlarms(ZonedDateTime) replaces it with a one-element
   * list.
   */
  @SerializedName("alarm")
  private List<Alarm> alarms;

  /**
   * Every field starts at its Java default (0, false, null); Gson can also instantiate the class
   * through this constructor.
   */
  public Lock()
  {

  }

  public Lock(String macAddress)
  {
    this.macAddress = macAddress;
  }

  /**
   * Sets core identity and status only. All flags stay false; authId, nickName, uniqueGPSId,
   * expireDate, hardwareId, longTerm and the lists stay null; id stays 0.
   */
  public Lock(String macAddress, String lockId, String name, String persCode, String shareCode, int batteryLevel, int lockState, double gpsLat, double gpsLong, int firmwareVersion, int hardwareVersion)
  {
    this.macAddress      = macAddress;
    this.lockId          = lockId;
    this.name            = name;
    this.persCode        = persCode;
    this.shareCode       = shareCode;
    this.batteryLevel    = batteryLevel;
    this.lockState       = lockState;
    this.gpsLat          = gpsLat;
    this.gpsLong         = gpsLong;
    this.firmwareVersion = firmwareVersion;
    this.hardwareVersion = hardwareVersion;
  }

  /**
   * Builds a placeholder lock through the 22-argument constructor, so id is 0 and nickName is
   * null. Battery is UNKNOWN_BATTERY_LEVEL, and state, coordinates and versions are 0. Of the
   * seven flags only isLogginOn is true. The "NULL" values are literal text, not Java null.
   */
  public static Lock initWithDefaults()
  {
    final String defaultMac = "60:35:4B:79:D8:0B";
    final String defaultId = "LOCK_ID";
    final String defaultName = "NAME";
    final String defaultPersCode = "PERSONAL_CODE";
    final String defaultShareCode = "SHARE_CODE";
    final String defaultAuthId = "AUTH_ID";
    final String defaultUniqueGpsId = "NULL";
    final String defaultExpireDate = "NULL";
    final String defaultHardwareId = "NULL";

    return new Lock(defaultMac, defaultId, defaultName, defaultPersCode, defaultShareCode, UNKNOWN_BATTERY_LEVEL, 0, 0.0, 0.0, 0, 0, false, false, false, false, true, false, false, defaultAuthId, defaultUniqueGpsId, defaultExpireDate, defaultHardwareId);
  }

  /**
   * Returns true only when MAC, lock id, name and personal code all equal the literals that
   * initWithDefaults uses. Share code, auth id and every other field are ignored, so a lock with
   * those four values counts as default whatever the rest holds. A null lock throws
   * NullPointerException. Null fields simply compare false, because equals is called on the
   * literals. These literals duplicate those in initWithDefaults, and changing one set without the
   * other makes this check fail.
   */
  public static boolean isSupposedInDefaultState(Lock lock)
  {
    if (lock == null)
    {
      throw new NullPointerException("Parameter lock cannot be null!");
    }
    final String defaultMac = "60:35:4B:79:D8:0B";
    final String defaultId = "LOCK_ID";
    final String defaultName = "NAME";
    final String defaultPersCode = "PERSONAL_CODE";

    return defaultMac.equals(lock.getMacAddress()) && defaultId.equals(lock.getLockId()) && defaultName.equals(lock.getName()) && defaultPersCode.equals(lock.getPersCode());
  }

  /**
   * Full constructor without id and nickName, which stay 0 and null. The seven booleans are
   * matched by position in this order: analytics sent, firmware downloaded, do-not-disturb, plus
   * model, logging, no bond, GPS. This order differs from the field declarations, so callers must
   * follow the parameter list.
   */
  public Lock(String macAddress, String lockId, String name, String persCode, String shareCode, int batteryLevel, int lockState, double gpsLat, double gpsLong, int firmwareVersion, int hardwareVersion, boolean isFirebaseAnalyticsSend, boolean isFirmwareDownloaded, boolean isDoNotDisturbModeActivated, boolean isILockITPlus, boolean isLogginOn, boolean isNoBond, boolean isGPS, String authId, String uniqueGPSId, String expireDate, String hardwareId)
  {
    this.macAddress                = macAddress;
    this.lockId                    = lockId;
    this.name                      = name;
    this.persCode                  = persCode;
    this.shareCode                 = shareCode;
    this.batteryLevel              = batteryLevel;
    this.lockState                 = lockState;
    this.gpsLat                    = gpsLat;
    this.gpsLong                   = gpsLong;
    this.firmwareVersion           = firmwareVersion;
    this.hardwareVersion           = hardwareVersion;
    this.isFirebaseAnalyticsSend   = isFirebaseAnalyticsSend;
    this.isFirmwareDownloaded      = isFirmwareDownloaded;
    this.isDoNotDisturbModeActivated = isDoNotDisturbModeActivated;
    this.isILockITPlus             = isILockITPlus;
    this.isLogginOn                = isLogginOn;
    this.isNoBond                  = isNoBond;
    this.authId                    = authId;
    this.isGPS = isGPS;
    this.uniqueGPSId = uniqueGPSId;
    this.expireDate = expireDate;
    this.hardwareId = hardwareId;
  }

  /**
   * Same as the 22-argument constructor, plus id and nickName, which come first and fifth.
   */
  public Lock(int id, String macAddress, String lockId, String name, String nickName, String persCode, String shareCode, int batteryLevel, int lockState, double gpsLat, double gpsLong, int firmwareVersion, int hardwareVersion, boolean isFirebaseAnalyticsSend, boolean isFirmwareDownloaded, boolean isDoNotDisturbModeActivated, boolean isILockITPlus, boolean isLogginOn, boolean isNoBond, boolean isGPS, String authId, String uniqueGPSId, String expireDate, String hardwareId)
  {
    this.id = id;
    this.macAddress = macAddress;
    this.lockId = lockId;
    this.name = name;
    this.nickName = nickName;
    this.persCode = persCode;
    this.shareCode = shareCode;
    this.batteryLevel = batteryLevel;
    this.lockState = lockState;
    this.gpsLat = gpsLat;
    this.gpsLong = gpsLong;
    this.firmwareVersion = firmwareVersion;
    this.hardwareVersion = hardwareVersion;
    this.isFirebaseAnalyticsSend = isFirebaseAnalyticsSend;
    this.isFirmwareDownloaded = isFirmwareDownloaded;
    this.isDoNotDisturbModeActivated = isDoNotDisturbModeActivated;
    this.isILockITPlus = isILockITPlus;
    this.isLogginOn = isLogginOn;
    this.isNoBond = isNoBond;
    this.authId = authId;
    this.isGPS = isGPS;
    this.uniqueGPSId = uniqueGPSId;
    this.expireDate = expireDate;
    this.hardwareId = hardwareId;
  }

  public int getId()
  {
    return id;
  }

  public void setId(int id)
  {
    this.id = id;
  }

  public String getMacAddress()
  {
    return macAddress;
  }

  public void setMacAddress(String macAddress)
  {
    this.macAddress = macAddress;
  }

  public String getLockId()
  {
    return lockId;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getNickName()
  {
    return nickName;
  }

  public void setNickName(String nickName)
  {
    this.nickName = nickName;
  }

  public String getPersCode()
  {
    return persCode;
  }

  public String getShareCode()
  {
    return shareCode;
  }

  public int getBatteryLevel()
  {
    return batteryLevel;
  }

  public double getGpsLat()
  {
    return gpsLat;
  }

  public double getGpsLong()
  {
    return gpsLong;
  }

  public int getLockState()
  {
    return lockState;
  }

  public int getFirmwareVersion()
  {
    return firmwareVersion;
  }

  public int getHardwareVersion()
  {
    return hardwareVersion;
  }

  public boolean isDoNotDisturbModeActivated()
  {
    return isDoNotDisturbModeActivated;
  }

  public void setDoNotDisturbModeActivated(boolean doNotDisturbModeActivated)
  {
    isDoNotDisturbModeActivated = doNotDisturbModeActivated;
  }

  public void setLockId(String lockId)
  {
    this.lockId = lockId;
  }

  public void setPersCode(String persCode)
  {
    this.persCode = persCode;
  }

  public void setShareCode(String shareCode)
  {
    this.shareCode = shareCode;
  }

  public void setBatteryLevel(int batteryLevel)
  {
    this.batteryLevel = batteryLevel;
  }

  public void setLockState(int lockState)
  {
    this.lockState = lockState;
  }

  public void setFirmwareVersion(int firmwareVersion)
  {
    this.firmwareVersion = firmwareVersion;
  }

  public void setHardwareVersion(int hardwareVersion)
  {
    this.hardwareVersion = hardwareVersion;
  }

  public void setGpsLong(double gpsLong)
  {
    this.gpsLong = gpsLong;
  }

  public void setGpsLat(double gpsLat)
  {
    this.gpsLat = gpsLat;
  }

  public boolean isILockITPlus()
  {
    return isILockITPlus;
  }

  public void setILockITPlus(boolean ILockITPlus)
  {
    isILockITPlus = ILockITPlus;
  }

  public void setFirmwareDownloaded(boolean firmwareDownloaded)
  {
    isFirmwareDownloaded = firmwareDownloaded;
  }

  public boolean isLogginOn()
  {
    return isLogginOn;
  }

  public void setLogginOn(boolean logginOn)
  {
    isLogginOn = logginOn;
  }

  public boolean isNoBond()
  {
    return isNoBond;
  }

  public void setNoBond(boolean noBond)
  {
    isNoBond = noBond;
  }

  public String getUniqueGPSId()
  {
    return uniqueGPSId;
  }

  public void setUniqueGPSId(String uniqueGPSId)
  {
    this.uniqueGPSId = uniqueGPSId;
  }

  public String getExpireDate()
  {
    return expireDate;
  }

  public void setExpireDate(String expireDate)
  {
    this.expireDate = expireDate;
  }

  public String getHardwareId()
  {
    return hardwareId;
  }

  public void setHardwareId(String hardwareId)
  {
    this.hardwareId = hardwareId;
  }

  public boolean isGPS()
  {
    return isGPS;
  }

  public void setGPS(boolean GPS)
  {
    isGPS = GPS;
  }

  public String getAuthId()
  {
    return authId;
  }

  public void setAuthId(String authId)
  {
    this.authId = authId;
  }

  /**
   * Keeps the caller's list object itself, so later changes to that list show through
   * getLockGpsDataData.
   */
  public void setLockGpsDataData(List<LockGPSData> lockGpsDataData)
  {
    this.lockGpsDataData = lockGpsDataData;
  }

  public void setLockstates(List<Lockstate> lockstates)
  {
    this.lockstates = lockstates;
  }

  public void setAlarms(List<Alarm> alarms)
  {
    this.alarms = alarms;
  }

  /**
   * Replaces any existing GPS history with a one-element list. LockGPSData takes longitude first,
   * so this call passes longitude first as well.
   */
  public void setGpsData(double latitude, double longitude, ZonedDateTime zdt)
  {
    lockGpsDataData = new ArrayList<>();
    lockGpsDataData.add(new Lock.LockGPSData(longitude, latitude, zdt));
  }

  public List<LockGPSData> getLockGpsDataData()
  {
    return lockGpsDataData;
  }

  /**
   * Discards any earlier states and keeps a single entry. Its coordinates stay 0.0, lockError
   * stays null, and id, lockstateId and timestamp stay 0.
   */
  public void setLockstates(int state, ZonedDateTime zdt)
  {
    lockstates = new ArrayList<>();
    lockstates.add(new Lock.Lockstate(state, zdt));
  }

  public List<Lockstate> getLockstates()
  {
    return lockstates;
  }

  /**
   * Discards any earlier alarms and keeps one whose id, alarmId and timestamp are 0.
   */
  public void setAlarms(ZonedDateTime zdt)
  {
    alarms = new ArrayList<>();
    alarms.add(new Lock.Alarm(zdt));
  }

  public List<Alarm> getAlarms()
  {
    return alarms;
  }

  public boolean isFirebaseAnalyticsSend()
  {
    return isFirebaseAnalyticsSend;
  }

  public boolean isFirmwareDownloaded()
  {
    return isFirmwareDownloaded;
  }

  /**
   * Returns null when no long-term text is stored. Otherwise it decodes the Base64 text and
   * returns what Utils.decryptLongTerm gives for those bytes and the lock's current name. The name
   * is read at call time, so a name changed with setName after setLongTermKey is passed instead of
   * the one used when encrypting.
   */
  public byte[] getLongTermKey()
  {
    byte[] longTermKey = null;
    if (getLongTerm() != null)
    {
      byte[] encryptedkey = Base64.decode(longTerm, Base64.DEFAULT);
      return longTermKey = Utils.decryptLongTerm(encryptedkey, getName());
    }
    return longTermKey;
  }

  /**
   * Passes the raw key and the current name to Utils.encryptLongTerm and stores the result as
   * Base64 with DEFAULT flags, the same flags getLongTermKey decodes with. The name should be set
   * first; before that, getName passes null to Utils.
   */
  public void setLongTermKey(byte[] longTermKey)
  {
    setLongTerm(Base64.encodeToString(Utils.encryptLongTerm(longTermKey, getName()), Base64.DEFAULT));
  }

  /**
   * Stores the text as given, without encrypting it; getLongTermKey will later Base64-decode and
   * decrypt whatever was stored here.
   */
  public void setLongTerm(String longTerm)
  {
    this.longTerm = longTerm;
  }

  public String getLongTerm()
  {
    return this.longTerm;
  }

  /**
   * Includes identity, codes, battery, state, versions, coordinates, id and four of the flags.
   * nickName, longTerm, authId, uniqueGPSId, expireDate, hardwareId, the analytics, logging and
   * no-bond flags, and the three lists are not printed.
   */
  @Override public String toString()
  {
    return "Lock{" + "macAddress='" + macAddress + '\'' + ", lockId='" + lockId + '\'' + ", name='" + name + '\'' + ", persCode='" + persCode + '\'' + ", shareCode='" + shareCode + '\'' + ", batteryLevel=" + batteryLevel + ", lockState=" + lockState + ", firmwareVersion=" + firmwareVersion + ", hardwareVersion=" + hardwareVersion + ", gpsLong=" + gpsLong + ", gpsLat=" + gpsLat + ", isDoNotDisturbModeActivated=" + isDoNotDisturbModeActivated + ", isILockITPlus=" + isILockITPlus + ", isGPS=" + isGPS + ", isFirmwareDownloaded=" + isFirmwareDownloaded + ", id=" + id + '}';
  }

  /**
   * One GPS fix in a lock's history, with Gson mapping the JSON keys "long" and "lat". Every
   * constructor takes longitude before latitude, and gpsId and timestamp are set only through
   * setters.
   */
  public static class LockGPSData {
    @SerializedName("long")
    private double longitude;

    @SerializedName("lat")
    private double latitude;

    private ZonedDateTime zdt;

    private int gpsId;

    private long timestamp;

    private int id;

    /**
     * Package-private, like the next constructor, so only code in this package, such as
     * setGpsData, can build fixes without an id.
     */
    LockGPSData(double longitude, double latitude)
    {
      this.longitude = longitude;
      this.latitude = latitude;
    }

    LockGPSData(double longitude, double latitude, ZonedDateTime zdt)
    {
      this.longitude = longitude;
      this.latitude = latitude;
      this.zdt = zdt;
    }

    public LockGPSData(int id, double longitude, double latitude, ZonedDateTime zdt)
    {
      this.id = id;
      this.longitude = longitude;
      this.latitude = latitude;
      this.zdt = zdt;
    }

    public int getId()
    {
      return id;
    }

    public void setId(int id)
    {
      this.id = id;
    }

    public double getLongitude()
    {
      return longitude;
    }

    public void setLongitude(double longitude)
    {
      this.longitude = longitude;
    }

    public double getLatitude()
    {
      return latitude;
    }

    public void setLatitude(double latitude)
    {
      this.latitude = latitude;
    }

    public ZonedDateTime getZdt()
    {
      return zdt;
    }

    public void setZdt(ZonedDateTime zdt)
    {
      this.zdt = zdt;
    }

    public int getGpsId()
    {
      return gpsId;
    }

    public void setGpsId(int gpsId)
    {
      this.gpsId = gpsId;
    }

    public long getTimestamp()
    {
      return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
      this.timestamp = timestamp;
    }
  }

  /**
   * One entry in the lock-state history. lockError is a boxed Integer, so it can stay null, which
   * is distinct from an error code of 0. Coordinates, lockstateId and timestamp are set only
   * through setters.
   */
  public static class Lockstate {
    private int state;

    private ZonedDateTime zdt;

    private double latitude;

    private double longitude;

    private int lockstateId;

    private long timestamp;

    private int id;

    private Integer lockError;

    /**
     * Package-private. setLockstates(int, ZonedDateTime) uses it, and it leaves id at 0.
     */
    Lockstate(int state, ZonedDateTime zdt)
    {
      this.state = state;
      this.zdt = zdt;
    }

    public Lockstate(int id, int state, ZonedDateTime zdt)
    {
      this.id = id;
      this.state = state;
      this.zdt = zdt;
    }

    public Lockstate(int id, int state, ZonedDateTime zdt, Integer lockError)
    {
      this.id = id;
      this.state = state;
      this.zdt = zdt;
      this.lockError = lockError;
    }

    public int getId()
    {
      return id;
    }

    public void setId(int id)
    {
      this.id = id;
    }

    public int getState()
    {
      return state;
    }

    public ZonedDateTime getZdt()
    {
      return zdt;
    }

    public void setState(int state)
    {
      this.state = state;
    }

    public void setZdt(ZonedDateTime zdt)
    {
      this.zdt = zdt;
    }

    public int getLockstateId()
    {
      return lockstateId;
    }

    public void setLockstateId(int lockstateId)
    {
      this.lockstateId = lockstateId;
    }

    public long getTimestamp()
    {
      return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
      this.timestamp = timestamp;
    }

    public Integer getLockError()
    {
      return lockError;
    }

    public void setLockError(Integer lockError)
    {
      this.lockError = lockError;
    }

    public double getLatitude()
    {
      return latitude;
    }

    public void setLatitude(double latitude)
    {
      this.latitude = latitude;
    }

    public double getLongitude()
    {
      return longitude;
    }

    public void setLongitude(double longitude)
    {
      this.longitude = longitude;
    }
  }

  /**
   * One alarm in the history, carrying only a time. alarmId and timestamp are filled in only by
   * setters, and id only by the public constructor or setId.
   */
  public static class Alarm {
    private ZonedDateTime zdt;

    private int alarmId;

    private long timestamp;

    private int id;

    /**
     * Package-private. setAlarms(ZonedDateTime) uses it, and it leaves id at 0.
     */
    Alarm(ZonedDateTime zdt)
    {
      this.zdt = zdt;
    }

    public Alarm(int id, ZonedDateTime zdt)
    {
      this.id = id;
      this.zdt = zdt;
    }

    public int getId()
    {
      return id;
    }

    public void setId(int id)
    {
      this.id = id;
    }

    public ZonedDateTime getZdt()
    {
      return zdt;
    }

    public void setZdt(ZonedDateTime zdt)
    {
      this.zdt = zdt;
    }

    public int getAlarmId()
    {
      return alarmId;
    }

    public void setAlarmId(int alarmId)
    {
      this.alarmId = alarmId;
    }

    public long getTimestamp()
    {
      return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
      this.timestamp = timestamp;
    }
  }
}
