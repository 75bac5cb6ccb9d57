/*
 * Chooses which KeyMap subclass to build for the running device from android.os.Build values. The
 * firmware checks come first: when the hardware name or the build incremental string matches one
 * of the listed values, the model is never looked at. Otherwise the model string picks a device
 * map by exact, case-sensitive match, and any model not listed keeps the ReferenceKeyMap assigned
 * before the switch. A new map is built on every call, so RemoteKeyMap keeps the one it gets.
 */
package app.remote.keymap;

import app.remote.keymap.device.AospP201KeyMap;
import app.remote.keymap.device.BerlinKeyMap;
import app.remote.keymap.device.Dv8040KeyMap;
import app.remote.keymap.device.G02RefKeyMap;
import app.remote.keymap.device.Hcj3370KeyMap;
import app.remote.keymap.device.Hi3796KeyMap;
import app.remote.keymap.device.HubKeyMap;
import app.remote.keymap.device.Im4410KeyMap;
import app.remote.keymap.device.Im4414KeyMap;
import app.remote.keymap.device.Mcm4000KeyMap;
import app.remote.keymap.device.QmKeyMap;
import app.remote.keymap.device.ReferenceKeyMap;
import app.remote.keymap.device.SetTopKeyMap;
import app.remote.keymap.device.ShKeyMap;
import app.remote.keymap.device.SnKeyMap;
import app.remote.keymap.device.SpecialFirmwareKeyMap;

import android.os.Build;

public class KeyMapFactory {

    public KeyMap createKeyMap() {

        // The INCREMENTAL null checks keep equals from being called on a null reference; comparing
        // with the literal first already returns false when HARDWARE is null.
        boolean specialFirmware = "goldfish".equals(Build.HARDWARE)
                || (Build.VERSION.INCREMENTAL != null && Build.VERSION.INCREMENTAL.equals("N8000XXCMB3"))
                || (Build.VERSION.INCREMENTAL != null && Build.VERSION.INCREMENTAL.equals("20120705"));

        KeyMap keyMap;
        if (specialFirmware) {
            keyMap = new SpecialFirmwareKeyMap();
        } else {
            // ReferenceKeyMap is assigned before the switch so the g18ref and default cases, which
            // only break, still return a map; a model such as "XYZ" ends up with ReferenceKeyMap.
            keyMap = new ReferenceKeyMap();
            switch (Build.MODEL) {
                case "AOSP on p201":
                    keyMap = new AospP201KeyMap();
                    break;
                // The default label sits in the middle of the switch but is still taken only when
                // no case matches. Its break matters: without it, an unknown model would fall
                // through into the SH6B7C_SF001 case and get ShKeyMap.
                case "MBX reference board (g18ref)":
                default:
                    break;
                case "SH6B7C_SF001":
                    keyMap = new ShKeyMap();
                    break;
                case "SN6B6KD_SF001":
                case "AOSP on ST6B5G_EU088_A":
                    keyMap = new SnKeyMap();
                    break;
                case "MAG410":
                case "IM4303":
                case "IM4410VT":
                case "IM4410VTS":
                case "IM4410": {
                    keyMap = new Im4410KeyMap();
                    break;
                }
                case "IM4410VM":
                case "IM4414": {
                    keyMap = new Im4414KeyMap();
                    break;
                }
                case "HCJ3370S1": {
                    keyMap = new Hcj3370KeyMap();
                    break;
                }
                case "MCM4000": {
                    keyMap = new Mcm4000KeyMap();
                    break;
                }
                case "QM151E":
                case "QM152E":
                case "QM163E":
                case "QM164E":
                case "QV151E":
                case "TPM171E":
                case "QM161E": {
                    keyMap = new QmKeyMap();
                    break;
                }
                case "Play 2":
                case "Hub": {
                    keyMap = new HubKeyMap();
                    break;
                }
                case "DV8040": {
                    keyMap = new Dv8040KeyMap();
                    break;
                }
                case "MBX reference board (g02ref)": {
                    keyMap = new G02RefKeyMap();
                    break;
                }
                case "berlin_bg2_nand": {
                    keyMap = new BerlinKeyMap();
                    break;
                }
                case "XS":
                case "MX Enjoy TV BOX": {
                    keyMap = new SetTopKeyMap();
                    break;
                }
                case "Hi3796MV100": {
                    keyMap = new Hi3796KeyMap();
                    break;
                }
            }
        }

        return keyMap;
    }

}
