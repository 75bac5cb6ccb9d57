/*
 * Builds list rows for the user's devices, each with a type icon, a name and a remove button.
 * getView inflates and themes a row once and keeps its widgets in a DeviceViewHolder tag. On each
 * bind it sets the name, shows the remove button only for removable devices, picks the icon by
 * device type and forwards remove clicks to the ChannelActionListener by position. The first row's
 * name also gets a localized suffix.
 */
package tv.fenlebex.settings.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tv.fenlebex.library.managers.device.api.DeviceType;
import tv.fenlebex.library.managers.device.api.model.CastDevice2;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.settings.contract.ChannelActionListener;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

/**
 * Device List Adapter
 * <p>
 * This class displays a list of devices
 */
public class DeviceListAdapter extends ArrayAdapter<CastDevice2> {

    private LayoutInflater inflater;

    /**
     * Only onDeleteRequested is called through this listener; it may be null, in which case remove
     * clicks do nothing.
     */
    private ChannelActionListener listener;


    /**
     * Creates the adapter
     *
     * @param context Context
     * @param devices Devices list
     * @param listener Channel action listener
     */
    public DeviceListAdapter(Context context, List<CastDevice2> devices, ChannelActionListener listener) {
        // Resource id 0 is passed because getView always inflates its own row layout.
        super(context, 0, devices);

        this.inflater = LayoutInflater.from(context);

        this.listener = listener;
    }


    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        if (v == null) {
            v = inflater.inflate(R.layout.layout_device_listview_item, parent, false);

            DeviceViewHolder deviceViewHolder = new DeviceViewHolder();
            deviceViewHolder.icon = v.findViewById(R.id.icon_image);
            deviceViewHolder.name = v.findViewById(R.id.txt_name);

            ThemeConfig textThemeConfig = ThemeConfig.create()
                    .setTextColorKey("color-text");

            ThemeHelper.applyTheme(deviceViewHolder.name, textThemeConfig);

            ThemeHelper.applyThemeToChild(v, R.id.separator,
                    ThemeConfig.create().setBackgroundColorKey("color-separator"));

            deviceViewHolder.removeButton = v.findViewById(R.id.click_remove);

            ThemeHelper.applyTheme(deviceViewHolder.removeButton,
                    ThemeConfig.create().setImageResId(R.drawable.close_icon));

            // Tints the themed close icon white in SRC_ATOP mode, so only the icon's opaque pixels
            // are recoloured and its transparent areas stay clear.
            deviceViewHolder.removeButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

            v.setTag(deviceViewHolder);
        }

        DeviceViewHolder deviceViewHolder = (DeviceViewHolder) v.getTag();

        CastDevice2 device = getItem(position);

        // The first entry is the current device
        if (position == 0) {
            // For example, a device named "Living room" is shown as that name, a space, and then
            // the localized text for this key.
            deviceViewHolder.name.setText(device.getName() + " " +
                    LocalizationManager.getInstance().get(TextKey.BEETV_SETTINGS_ITEM_DEVICES_THIS_DEVICE, String.class));
        } else {
            deviceViewHolder.name.setText(device.getName());
        }

        // Both branches are needed because a recycled row may come from a device with the other
        // setting.
        if (device.isRemovable()) {
            deviceViewHolder.removeButton.setVisibility(View.VISIBLE);
        } else {
            deviceViewHolder.removeButton.setVisibility(View.GONE);
        }

        // The listener is set again on each bind so that it carries this row's position; -1 goes
        // in the category id slot that the channel lists fill with a real id.
        deviceViewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onDeleteRequested(position, -1L);
                }
            }
        });

        // Every branch sets a drawable, so a recycled row never keeps the previous device's icon;
        // any type other than the three checked here gets the Android icon.
        if (device.getDeviceType() == DeviceType.STB) {
            deviceViewHolder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.device_icon_stb));
        } else if (device.getDeviceType() == DeviceType.ANDROID_TABLET) {
            deviceViewHolder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.device_icon_tablet));
        } else if (device.getDeviceType() == DeviceType.IPHONE) {
            deviceViewHolder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.device_icon_iphone));
        } else {
            deviceViewHolder.icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.device_icon_android));
        }

        return v;
    }


    /**
     * Device View Holder
     */
    public class DeviceViewHolder {

        ImageView icon;

        TextView name;

        ImageView removeButton;
    }
}
