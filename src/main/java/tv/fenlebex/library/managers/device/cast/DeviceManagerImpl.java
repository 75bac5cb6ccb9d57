/*
 * Gives the logged-in user's device list by combining a cached server list, filtered by a type
 * mask, with cast devices from CastManager, and removes or renames entries through middleware URLs
 * built from configuration. The singleton is created through getInstance or init and registers for
 * login and authorization events when it is built. On login it renames the current device on the
 * server when its locally computed name differs; on loss of authorization it evicts that user's
 * cached list. The current device is matched by a UID derived from build properties and a MAC
 * address, computed once and then kept in deviceUid. It also reports mobile network state,
 * operator info, a user agent and version strings.
 */
package tv.fenlebex.library.managers.device.cast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import tv.fenlebex.library.managers.appconfig.model.AppConfig;
import tv.fenlebex.library.managers.cache.impl.CacheManagerImpl;
import tv.fenlebex.library.managers.configuration.api.ConfigurationApi;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.device.api.DeviceManager;
import tv.fenlebex.library.managers.device.api.DeviceNotFoundException;
import tv.fenlebex.library.managers.device.api.DeviceTypeMask;
import tv.fenlebex.library.managers.device.api.DeviceUnremoveableException;
import tv.fenlebex.library.managers.device.api.MobileNetworkInfo;
import tv.fenlebex.library.managers.device.api.model.CastDevice2;
import tv.fenlebex.library.managers.device.impl.data.DeviceDto;
import tv.fenlebex.library.managers.device.cast.provider.DeviceNiceNameProvider;
import tv.fenlebex.library.managers.device.cast.provider.MobileNetworkInfoProvider;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.events.UserUnauthorizedEvent;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.media.api.resource.DeviceType;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestResponse;
import tv.fenlebex.library.managers.rest.impl.OkHttpRestApi;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.CacheKey;
import tv.fenlebex.library.messages.CollectionUtils;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.Predicate;

/**
 * Manager allows to get the device list of the currently logged user and to operate on the devices - e.g. rename.
 *
 * It also allows to retrieve the device UID.
 */
public class DeviceManagerImpl implements DeviceManager, EventListener {
    /**
     * Created lazily by getInstance; init only triggers that creation.
     */
    private static DeviceManager instance;
    private String LOG_TAG = "DeviceManager";
    /**
     * Holds the result of getDeviceUid; it is null until the first call, and afterwards the same
     * string is returned for the life of the instance.
     */
    private String deviceUid = null;
    /**
     * Defaults to STB, so getDeviceName appends the Ethernet MAC until setDeviceType changes the
     * type.
     */
    private DeviceType deviceType = DeviceType.STB;

    /**
     * Private so the only instance comes from getInstance; listeners are registered here, so
     * events arrive as soon as the singleton exists.
     */
    private DeviceManagerImpl(){
        // register event listeners
        EventBus.getInstance().register(this,
                 ManagerEvent.USER_LOGGED_IN,
                 ManagerEvent.CURRENT_USER_AUTHORIZATION_REMOVED,
                 ManagerEvent.USER_TOKEN_NOT_VALID
        );
         // log device info
        logDeviceInfo();
    }

    /**
     * Synchronized so that concurrent first calls cannot build two instances and register two
     * listeners.
     */
    public synchronized static DeviceManager getInstance(){
        if (instance == null) {
            instance = new DeviceManagerImpl();
        }
        return instance;
    }

    @Override
    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    @Override
    public DeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * Returns server devices that match the mask, with the current device moved to the front and,
     * when the mask includes CAST, cast devices from CastManager placed before them. Synchronized
     * so two callers that both miss the cache do not both fetch and store the list.
     */
    @Override
    public synchronized List<CastDevice2> getDevices(int deviceTypeMask) throws RestApiException, NoUserLoggedInException {
        // A mask of 0 is read as every type, not as no type.
        if (deviceTypeMask == 0) {
            deviceTypeMask = DeviceTypeMask.ALL.value();
        }

        String currentDevice = getDeviceUid();

        UserProfile user = UserManager.getInstance().getLoggedInUser();

        // Cached entries are added to this fresh list rather than filtered in the cached list
        // itself.
        List<CastDevice2> devices = new ArrayList<>();

        // The cached list is keyed by the user's region id and user id. On a miss it is
        // fetched and stored with the expiry the server response carries.
        List<CastDevice2> cacheDevices = CacheManagerImpl.getInstance().get(CacheKey.DEVICE_LIST, deviceCacheKey(user), List.class);

        if (cacheDevices == null) {
            RestResponse<List<CastDevice2>> deviceListRestResponse = OkHttpRestApi.getInstance().getList(DeviceDto.class, buildDevicesUrl(user), null);
        
            cacheDevices = deviceListRestResponse.getData();

            CacheManagerImpl.getInstance().putWithExpiry(CacheKey.DEVICE_LIST, deviceCacheKey(user), cacheDevices, deviceListRestResponse.getMaxAge());
        }

        devices.addAll(cacheDevices);

        // Copied into a final local so the anonymous predicate can capture it, because the
        // parameter may have been reassigned above.
        final int mask = deviceTypeMask;
        List<CastDevice2> filteredDeviceList = CollectionUtils.filter(devices, new Predicate<CastDevice2>() {
            @Override
            public boolean apply(CastDevice2 input) {
                return DeviceTypeMask.contains(mask, input.getDeviceType());
            }
        });

        if (filteredDeviceList.size() > 0) {
            // The comparator only ranks the entry whose UID equals the current UID ahead; every
            // other pair compares equal, and Collections.sort is stable, so the other entries keep
            // their server order. Example: [A, B, current, C] becomes [current, A, B, C].
            Collections.sort(filteredDeviceList,new Comparator<CastDevice2>(){
                @Override
                public int compare(CastDevice2 object1, CastDevice2 object2){
                    if (object1.getUid().equals(currentDevice)) {
                        return -1;
                    }
                    if (object2.getUid().equals(currentDevice)) {
                        return 1;
                    }
                    return 0;
                }
            });
        }
        
        // add available cast devices
        if(DeviceTypeMask.CAST.contains(deviceTypeMask)) {
            List<CastDevice2> castDevices = CastManager.getInstance().getDevices();
            if (castDevices.size() > 0) {
                // Inserted at index 0 after the sort, so cast devices come ahead even of the
                // current device.
                filteredDeviceList.addAll(0, castDevices);
            }
        }
        return filteredDeviceList;
    }
    
    /**
     * Looks up the current UID among non-cast devices, ignoring case; an empty list and a list
     * with no match both throw DeviceNotFoundException.
     */
    @Override
    public CastDevice2 getCurrentDevice() throws RestApiException, NoUserLoggedInException, DeviceNotFoundException {
        // ALL with the CAST bit cleared, so the lookup never includes cast devices.
        int deviceMask = DeviceTypeMask.ALL.value() & ~DeviceTypeMask.CAST.value();
        String currentDevice = getDeviceUid();
        List<CastDevice2> list = getDevices(deviceMask);
        if (list.isEmpty()) {
            throw new DeviceNotFoundException("Current device not found.");
        }
        for (CastDevice2 device :list) {
            if (device.getUid().equalsIgnoreCase(currentDevice)) {
                return device;
            }
        }
        throw new DeviceNotFoundException("Current device not found.");
    }
    
    /**
     * Resolves the id through findDeviceById and refuses devices that are not removable. Only HTTP
     * 204 from the delete counts as success; any other status returns false and leaves the cache
     * as it was.
     */
    @Override
    public boolean removeDevice(long deviceId) throws RestApiException, NoUserLoggedInException, DeviceNotFoundException, DeviceUnremoveableException {
        UserProfile user = UserManager.getInstance().getLoggedInUser();
        
        CastDevice2 device = findDeviceById(deviceId);
        //STB devices cannot be removed
        if (!device.isRemovable()) {
            throw new DeviceUnremoveableException("STB device cannot be removed");
        }

        if (OkHttpRestApi.getInstance().delete3(buildRemoveDeviceUrl(user, device)).getStatusCode() == HttpURLConnection.HTTP_NO_CONTENT) {
            String currentDevice = getDeviceUid();
            // Deleting the entry of this device itself calls updateProfile; deleting any other
            // entry drops the cached list, so the next getDevices call refetches it without the
            // removed device.
            if (device.getUid().equalsIgnoreCase(currentDevice)) {
                Logger.warn(LOG_TAG, "User just deleted currently used device!");
                UserManager.getInstance().updateProfile(user);
            } else {
                CacheManagerImpl.getInstance().remove(CacheKey.DEVICE_LIST, deviceCacheKey(user));
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same non-cast lookup as getCurrentDevice but by numeric id; the first match wins, and an
     * empty list or no match throws.
     */
    private CastDevice2 findDeviceById(long deviceId) throws RestApiException, NoUserLoggedInException, DeviceNotFoundException {
        int deviceMask = DeviceTypeMask.ALL.value() & ~DeviceTypeMask.CAST.value();
        List<CastDevice2> castDevices = getDevices(deviceMask);
        if (castDevices.isEmpty()) {
            throw new DeviceNotFoundException("User device not found.");
        }
        CastDevice2 foundDevice = null;
        for(CastDevice2 device : castDevices)  {
            if(device.getId() == deviceId) {
                foundDevice = device;
                break;
            }
        }
        if (foundDevice == null) {
            throw new DeviceNotFoundException("User device not found.");
        }
        return foundDevice;
    }

    /**
     * Reads the whole file as text in chunks of 1024 characters; numRead limits each append, so a
     * short final read adds no leftover characters from the previous chunk.
     */
    public static String readFile( String file ) throws IOException {
        StringBuilder sb = new StringBuilder(1000);

        BufferedReader reader = new BufferedReader( new FileReader(file));

        char[] buf = new char[1024];
        int numRead;
        while( (numRead=reader.read(buf)) != -1) {
            sb.append(String.valueOf(buf, 0, numRead));
        }

        reader.close();
        return sb.toString();
    }

    /**
     * Builds a UUID whose high half is the hash of the serial and whose low half is the hash of a
     * dash-joined hardware string. The result is stored in deviceUid, so later calls return early.
     */
    @Override
    public String getDeviceUid() {
        // Each part starts as a placeholder and keeps it if reading the real value throws, so a
        // UID can still be built.
        String serial = "serial";
        String board = "BOARD";
        String brand = "BRAND";
        String arch ="SUPPORTED_ABIS";
        String device = "DEVICE";
        String manufacturer = "MANUFACTURER";
        String hardware = "MODEL";
        String product = "PRODUCT";
        String wifiMac = "WIFIMAC";
        String ethMac = "ETHMAC";
        if (this.deviceUid != null) {
            return this.deviceUid;
        }

        try {
            board = Build.BOARD;
            Logger.debug(LOG_TAG, "getDeviceUID -> BOARD info : " + board);
        } catch (Exception ex) { Logger.error(LOG_TAG, "Error retreiving BOARD info : " + ex.getMessage()); }
        try {
            brand = Build.BRAND;
            Logger.debug(LOG_TAG, "getDeviceUID -> BRAND info : " + brand);
        } catch (Exception ex) { Logger.error(LOG_TAG, "Error retreiving BRAND info : " + ex.getMessage()); }
        try {
            // Build.SUPPORTED_ABIS exists only from Lollipop on, so older releases take CPU_ABI2
            // instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                arch = StringUtils.join(new String[]{Build.CPU_ABI2, ","});
            } else {
                arch = StringUtils.join(Build.SUPPORTED_ABIS, ",");
            }
            Logger.debug(LOG_TAG, "getDeviceUID -> SUPPORTED_ABIS info : " + arch);
        } catch (Exception ex) { Logger.error(LOG_TAG, "Error retreiving SUPPORTED_ABIS info : " + ex.getMessage()); }
        try {
            device = Build.DEVICE;
            Logger.debug(LOG_TAG, "getDeviceUID -> DEVICE info : " + device);
        } catch (Exception ex) { Logger.error(LOG_TAG, "Error retreiving DEVICE info : " + ex.getMessage()); }
        try {
            manufacturer = Build.MANUFACTURER;
            Logger.debug(LOG_TAG, "getDeviceUID -> MANUFACTURER info : " + manufacturer);
        } catch (Exception ex) { Logger.error(LOG_TAG, "Error retreiving MANUFACTURER info : " + ex.getMessage()); }
        try {
            hardware = Build.MODEL;
            Logger.debug(LOG_TAG, "getDeviceUID -> MODEL info : " + hardware);
        } catch (Exception ex) { Logger.error(LOG_TAG, "Error retreiving MODEL info : " + ex.getMessage()); }
        try {
            product = Build.PRODUCT;
            Logger.debug(LOG_TAG, "getDeviceUID -> PRODUCT info : " + product);
        } catch (Exception ex) { Logger.error(LOG_TAG, "Error retreiving PRODUCT info : " + ex.getMessage()); }
        try {
            wifiMac = getWifiMac();
            Logger.debug(LOG_TAG, "getDeviceUID -> WIFI MAC : " + wifiMac);
        } catch (Exception ex) { Logger.debug(LOG_TAG, "Error retreiving WIFI MAC"); }
        try {
            ethMac = getEthernetMac();
            Logger.debug(LOG_TAG, "getDeviceUID -> ETH MAC : " + ethMac);
        } catch (Exception ex) { Logger.debug(LOG_TAG, "Error retreiving ETH MAC"); }

        String hardwareID;
        // The Ethernet MAC takes priority over the Wi-Fi MAC. A MAC is used only when it is
        // non-null and no longer equals its placeholder; with neither, the string ends at the
        // product.
        if (ethMac != null && !ethMac.equalsIgnoreCase("ETHMAC")){
            hardwareID = board  + "-" + brand  + "-" + arch  + "-" + device +
                    "-" + manufacturer  + "-" + hardware  + "-" + product + "-" + ethMac;
        } else if (wifiMac != null && !wifiMac.equalsIgnoreCase("WIFIMAC")){
            hardwareID = board  + "-" + brand  + "-" + arch  + "-" + device +
                    "-" + manufacturer  + "-" + hardware  + "-" + product + "-" + wifiMac;
        } else {
            hardwareID = board  + "-" + brand  + "-" + arch  + "-" + device +
                    "-" + manufacturer  + "-" + hardware  + "-" + product;
        }

        try {
            // SERIAL is read through reflection, and any failure keeps the placeholder.
            serial = Build.class.getField("SERIAL").get(null).toString();
        } catch (Exception e) { /* We don't need anything here */ }

        Logger.debug(LOG_TAG, "getDeviceUID -> serial : " + serial);
        // String.hashCode yields an int, which is widened to long for each UUID half, so each half
        // varies over at most 32 bits.
        UUID uuid = new UUID(serial.hashCode(), hardwareID.hashCode());
        this.deviceUid = uuid.toString();
        Logger.debug(LOG_TAG, "Device UID: " + deviceUid);
        return deviceUid;
    }

    /**
     * Reads the eth0 address from sysfs, upper-cases it and keeps the first 17 characters, the
     * length of six colon-separated hex pairs, which drops the trailing newline. A missing file
     * propagates as an IOException.
     */
    @Override
    public String getEthernetMac() throws IOException {
        return DeviceManagerImpl.readFile("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
    }
    
    /**
     * Sends the new name as device_desc in a PUT to the URL from buildDeleteDeviceUrl. Only a 201
     * response updates the local object's name; any other status is only logged.
     */
    public void renameDevice(CastDevice2 device, String newDeviceName) throws RestApiException, NoUserLoggedInException, DeviceNotFoundException, InvalidParameterException {
        if (newDeviceName == null) {
            throw new InvalidParameterException("Name must not be null!");
        }
        RequestParams params = new RequestParams();
        params.put("device_desc", newDeviceName);

        if (OkHttpRestApi.getInstance().put2(buildDeleteDeviceUrl(UserManager.getInstance().getLoggedInUser(), device), params).getStatusCode() == HttpURLConnection.HTTP_CREATED) {
            Logger.info(LOG_TAG, "Device name changed successfully");
            device.setName(newDeviceName);
        }
        else {
            Logger.info(LOG_TAG, "Device name wasnt changed successfully");
        }
    }

    /**
     * From Marshmallow on, the MAC comes from the wlan0 interface as hex bytes joined by colons
     * without zero padding, so bytes 0A 1B give "a:1b". A null hardware address gives "", and a
     * missing wlan0 or a SocketException gives null. Older releases ask WifiManager instead.
     */
    @SuppressLint("NewApi")
    private String getWifiMac() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            try {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface intf : interfaces) {

                    if (!intf.getName().equalsIgnoreCase("wlan0")) continue;

                    byte[] mac = intf.getHardwareAddress();
                    if (mac == null) {
                        return "";
                    }

                    StringBuilder buf = new StringBuilder();
                    for (byte aMac : mac) buf.append(Integer.toHexString(aMac & 0xFF) + ":");
                    // Drops the trailing colon that the loop leaves.
                    if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                    return buf.toString();
                }
            } catch (SocketException ignored) {
            }
            return null;
        }
	WifiManager manager = (WifiManager) InitializationManager.getInstance().getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	WifiInfo info = manager.getConnectionInfo();
	return info.getMacAddress();
    }

    /**
     * Example: region 3 and profile 42 give "3_42"; the same key is used to read, store and evict
     * the device list.
     */
    private String deviceCacheKey(UserProfile user) {
        return user.getRegionId() + "_" + user.getProfileId();
    }

    /**
     * Joins the middleware address with the configured path template, then fills in {regionId} and
     * {userId}.
     */
    private String buildDevicesUrl(UserProfile user) {
        ConfigurationApi config = ConfigurationManagerImpl.getInstance();
        return (config.get("local.MIDDLEWARE_ADDRESS", String.class) +
                config.get("local.DEVICE_LIST_URL", String.class)).
                replace("{regionId}", String.valueOf(user.getRegionId())).
                replace("{userId}", String.valueOf(user.getProfileId()));
    }

    /**
     * Same pattern as the list URL but from DEVICE_REMOVE_URL, with {deviceId} filled in as well.
     */
    private String buildRemoveDeviceUrl(UserProfile user, CastDevice2 device) {
        ConfigurationApi config = ConfigurationManagerImpl.getInstance();
        return (config.get("local.MIDDLEWARE_ADDRESS", String.class) +
                config.get("local.DEVICE_REMOVE_URL", String.class)).
                replace("{regionId}", String.valueOf(user.getRegionId())).
                replace("{userId}", String.valueOf(user.getProfileId())).
                replace("{deviceId}", "" + device.getId());
    }

    /**
     * Produces the same URL as buildRemoveDeviceUrl; renameDevice sends its PUT here.
     */
    private String buildDeleteDeviceUrl(UserProfile user, CastDevice2 device) {
        ConfigurationApi config = ConfigurationManagerImpl.getInstance();
        return (config.get("local.MIDDLEWARE_ADDRESS", String.class) +
                config.get("local.DEVICE_REMOVE_URL", String.class)).
                replace("{regionId}", String.valueOf(user.getRegionId())).
                replace("{userId}", String.valueOf(user.getProfileId())).
                replace("{deviceId}", "" + device.getId());
    }
    
    /**
     * If reading the MAC throws an IOException, it is logged and the nice name is returned alone.
     */
    @Override
    public String getDeviceName() {
        // on STB the ethernet MAC address is appended
        String deviceInfo = DeviceNiceNameProvider.getNiceName();
        if (this.deviceType == DeviceType.STB) {
            try {
                deviceInfo = deviceInfo + " " + getEthernetMac();
            } catch (IOException e) {
                Logger.error(LOG_TAG, e);
            }
        }
        return  deviceInfo;
    }
    
    /**
     * On login, pushes the locally computed name to the server when it differs from the stored
     * name, ignoring case. Any failure, including no current device being found, is only logged.
     */
    @Override
    public void onEventReceived(ManagerEvent eventType, Event event) {
        switch (eventType) {
            case USER_LOGGED_IN:
                try {
                    String deviceName = getDeviceName();
                    CastDevice2 currentDevice = getCurrentDevice();
                    if (!deviceName.equalsIgnoreCase(currentDevice.getName())) {
                        renameDevice(currentDevice, deviceName);
                    }
                } catch (Exception e) {
                    Logger.error(LOG_TAG, e);
                }
                break;
            case CURRENT_USER_AUTHORIZATION_REMOVED:
            case USER_TOKEN_NOT_VALID:
                // Dropping the user's cached list forces the next getDevices call to refetch.
                if (event instanceof UserUnauthorizedEvent) {
                    UserProfile user = ((UserUnauthorizedEvent)event).getUser();
                    CacheManagerImpl.getInstance().remove(CacheKey.DEVICE_LIST, deviceCacheKey(user));
                } else {
                    // Other event types carry no user, so no cache key can be built and nothing is
                    // evicted.
                    Logger.error(LOG_TAG, "event is not instance of UserUnauthorizedEvent");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only forces singleton creation, which registers the listeners; once the instance exists, a
     * repeat call does nothing.
     */
    public static void init() {
        if(instance == null) {
            getInstance();
        }
    }
    
    
    /**
     * Reports mobile connectivity only. From Lollipop on, the first network of mobile type decides
     * the result, and networks of other types are skipped. On earlier releases the active network
     * must be mobile and either connected or connecting.
     */
    @Override
    public boolean isNetworkConnected() {
	ConnectivityManager connectivityManager = (ConnectivityManager) InitializationManager.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	    Network[] networks = connectivityManager.getAllNetworks();
	    NetworkInfo networkInfo;
	    for (Network network : networks) {
		networkInfo = connectivityManager.getNetworkInfo(network);
		if (networkInfo != null) {
			if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			    Logger.debug(LOG_TAG, "Mobile network connection status: " + networkInfo.isConnected());
			    return networkInfo.isConnected();
			}
		}
	    }
	    return false;
	} else {
	    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	    if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
		NetworkInfo.State networkState = networkInfo.getState();
		Logger.debug(LOG_TAG, "Mobile network status: " + networkState);
		return networkState == NetworkInfo.State.CONNECTED || networkState == NetworkInfo.State.CONNECTING;
	    }
	    else return false;
	}
    }
    
    
    /**
     * Splits the operator string into a three-digit country code and the remaining digits as the
     * network code, so "12345" gives (123, 45). Null or empty input leaves both codes at 0. On a
     * parse or index failure the codes keep whatever was parsed before it, so a bad network part
     * keeps the country code.
     */
    private Pair<Integer, Integer> getOperatorCodes() {
        TelephonyManager tm = (TelephonyManager) InitializationManager.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tm.getNetworkOperator();
	int mnc = 0;
	int mcc = 0;
        if (networkOperator != null && !networkOperator.isEmpty()) {
	    try {
		mcc = Integer.parseInt(networkOperator.substring(0, 3));
		mnc = Integer.parseInt(networkOperator.substring(3));
	    } catch (IndexOutOfBoundsException ex) {
		Logger.error(LOG_TAG, "IndexOutOfBoundsException occured when trying to substring string " + networkOperator, ex);
	    } catch (NumberFormatException ex) {
		Logger.error(LOG_TAG, "NumberFormatException occured when trying to parseInt", ex);
            }
        }
	return new Pair<>(mcc, mnc);
    }
    
    @Override
    public MobileNetworkInfo getDeviceInfo() {
	Pair<Integer, Integer> codes = getOperatorCodes();
        // A zero country code, which is what missing or unparseable operator input produces, maps
        // to an all-UNKNOWN result without a lookup.
        if (codes.first == 0) {
            return new MobileNetworkInfo(0, 0, "UNKNOWN", "UNKNOWN","UNKNOWN", "UNKNOWN");
        }
	return MobileNetworkInfoProvider.lookupNetworkInfo(codes.first, codes.second);
    }
    
    /**
     * Called from the constructor; it puts the build fields into one debug message, one field per
     * line.
     */
    private void logDeviceInfo() {
        
        String tmpVersionRelease = "\nVERSION.RELEASE {"+ Build.VERSION.RELEASE +"}";
        String tmpVersionIncremental = "\nVERSION.INCREMENTAL {"+Build.VERSION.INCREMENTAL+"}";
        String tmpVersionSdk = "\nVERSION.SDK {"+Build.VERSION.SDK_INT+"}";
        String tmpBoard = "\nBOARD {"+Build.BOARD+"}";
        String tmpBrand = "\nBRAND {"+Build.BRAND+"}";
        String tmpDevice = "\nDEVICE {"+Build.DEVICE+"}";
        String tmpFingerPrint = "\nFINGERPRINT {"+Build.FINGERPRINT+"}";
        String tmpHost = "\nHOST {"+Build.HOST+"}";
        String tmpId = "\nID {"+Build.ID+"}";

        Logger.debug(LOG_TAG, "DEVICE INFO:"+tmpVersionRelease+tmpVersionIncremental+tmpVersionSdk+
                      tmpBoard+tmpBrand+tmpDevice+tmpFingerPrint+tmpHost+tmpId);
    }

    /**
     * Example: device d, incremental 7, brand b, release 9, SDK 28, app A with revision r give
     * "d/7 (b; 9; 28) A/r".
     */
    @Override
    public String getUserAgent() {
	AppConfig config = InitializationManager.getInstance().getSettings();
	
	String model = Build.DEVICE + "/";
	String build = Build.VERSION.INCREMENTAL + " (";
	String brand = Build.BRAND + "; ";
	String version = Build.VERSION.RELEASE +"; ";
	String sdkVersion = Build.VERSION.SDK_INT + ") ";
	String appName = config.getAppName() + "/";
	String appRevision = config.getAppRevision();
	return model + build + brand + version + sdkVersion + appName + appRevision;
    }

    @Override
    public String getFullVersion() {
        AppConfig config = InitializationManager.getInstance().getSettings();
        return config.getAppRevision() + " " + config.getAppName();
    }

}
