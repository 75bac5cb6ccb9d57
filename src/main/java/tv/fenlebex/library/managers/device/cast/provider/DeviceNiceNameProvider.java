/*
 * Turns Build.MODEL into a display name by looking it up in the android_models.properties asset.
 * The model is tried as it is first, then with its spaces replaced by underscores.
 */
package tv.fenlebex.library.managers.device.cast.provider;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.messages.Logger;

public class DeviceNiceNameProvider {
	
	public static String getNiceName() {
		
		Properties androidModels = new Properties();
		String modelName = Build.MODEL;
		try (InputStream modelsStream = InitializationManager.getInstance().getContext().getResources().getAssets().open("android_models.properties")) {
			androidModels.load(modelsStream);
			
			// String.valueOf turns a missing entry into the text "null", which is what the check
			// below tests for.
			String niceName = String.valueOf(androidModels.get(modelName));
			if (niceName.equalsIgnoreCase("null"))
			{
				modelName = modelName.replaceAll(" ", "_");
				niceName = String.valueOf(androidModels.get(modelName));
				// If neither form is found, the underscored model is returned; for example, "A B"
				// becomes "A_B".
				if (niceName.equalsIgnoreCase("null"))
					niceName = modelName;
			}
			return niceName;
			
		} catch (IOException e) {
			Logger.error("DeviceNiceNameProvider", e);
		}
		
		// Reached only when opening or loading the asset throws IOException. The raw model name is
		// returned, spaces included.
		return modelName;
		
	}

}
