/*
 * Looks up operator details for an mcc and mnc pair by scanning the tab-separated mmc_details.txt
 * asset line by line. The first line that starts with the mcc text and whose second column equals
 * the mnc gives the result. Otherwise a fallback object is built.
 */
package tv.fenlebex.library.managers.device.cast.provider;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import tv.fenlebex.library.managers.device.api.MobileNetworkInfo;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.messages.Logger;

public class MobileNetworkInfoProvider {
	
	public static MobileNetworkInfo lookupNetworkInfo(int mcc, int mnc) {
		
	
		String mccText,mncText;
		String mncName = "UNKNOWN";
		String cc = "00";
		String country = "UNKNOWN";
		String brand = "UNKNOWN";
		
		try {
			
			try (InputStream is = InitializationManager.getInstance().getContext().getResources().getAssets().open("mmc_details.txt");
					BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
			String line;

			mccText = String.valueOf(mcc);
			mncText = String.valueOf(mnc);

			while ((line = reader.readLine()) != null) {
				// This is a plain prefix test, so mcc 31 also matches lines that start with 310.
				// Only the mnc column is checked after that.
				if (line.startsWith(mccText)) {
					StringTokenizer tk = new StringTokenizer(line, "\t");
					// Six tokens are read in a fixed order. A line with fewer tokens throws
					// NoSuchElementException, which is caught below.
					tk.nextToken();
					String lineMnc = tk.nextToken();
					// These fields are overwritten by every line that starts with the mcc. The
					// fallback therefore keeps the values from the last such line, or UNKNOWN and
					// 00 if there was none.
					country = tk.nextToken();
					brand = tk.nextToken();
					cc = tk.nextToken();
					String networkName = tk.nextToken();
							
					if (lineMnc.trim().equalsIgnoreCase(mncText)) {
						return new MobileNetworkInfo(mcc, mnc, networkName, brand, country, cc);
					}
				}

			}
			}
		} catch (Exception e) {
			// Any read or parse failure is logged, and the fallback is built from whatever was set
			// so far.
			Logger.error("MobileNetworkInfoProvider", e);
		}
		
		// the network name stays unknown when no line matches the mnc
		return new MobileNetworkInfo(mcc, mnc, mncName, brand, country, cc);
	}

	
}
