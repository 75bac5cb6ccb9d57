/*
 * Defines bit flags for device groups and maps each DeviceType onto one group. An int mask can
 * then be tested against a device, or turned into a list of device names. ALL sets all four
 * single-group bits.
 */
package tv.fenlebex.library.managers.device.api;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Bit mask of device types
 *
 */

public enum DeviceTypeMask 
{

    ALL(0x0f),
    STB(0x01),
    ANDROID_STB(0x02),
    MOBILE(0x04),
    CAST(0x08);

	private int mask = 0x00; 

	private DeviceTypeMask(int mask)
	{
		this.mask = mask;
	}
	
	public int value()
	{
		return this.mask;
	}
	
	/**
	 * Both contains overloads are true when the two masks share any bit, so ALL contains every
	 * group.
	 */
	public boolean contains(DeviceTypeMask type)
	{
		return (this.mask & type.value()) != 0;
	}
	
	public boolean contains(int mask)
	{
		return (this.mask & mask) != 0;
	}
	
	/**
	 * Tablets, phones and iPhones share the MOBILE bit, and null or any unlisted type gives false.
	 * Example: mask 0x05 matches STB and the three mobile types, but not CHROMECAST.
	 */
	public static boolean contains(int mask, DeviceType type)
	{

		if (type == null)
			return false;

        switch (type)
        {
            case STB:
                return STB.contains(mask);
            case ANDROID_STB:
                return ANDROID_STB.contains(mask);
            case ANDROID_TABLET:
            case ANDROID_PHONE:
            case IPHONE:
                return MOBILE.contains(mask);
            case CHROMECAST:
                return CAST.contains(mask);
            default:
                return false;

        }	
	}

	/**
	 * Walks DeviceType in declaration order and joins, with commas, the toString of each type
	 * whose group bit is set. A mask of 0 gives an empty string.
	 */
	public static String toString(int mask)
	{
		ArrayList<String> names = new ArrayList<String>();
		
		DeviceType[] values = DeviceType.values();
		int length = values.length;
		for (int i=0; i< length; i++)
			if (DeviceTypeMask.contains(mask, values[i]))
				names.add(values[i].toString());
		
		
		return StringUtils.join(names, ",");
		
	}
	
}
