/*
 * Lists the account's registered devices except cast devices in a DragSortListView and deletes one
 * after a confirmation dialog. The constructor inflates the list, attaches the remove and key
 * listeners, starts the asynchronous load and installs a focus selector. loadDevices creates the
 * adapter field when the load succeeds. The remapped delete key on the view and Enter on the list
 * both call actionListener.onDeleteRequested, which ignores requests until the adapter exists and
 * the position is valid. Only after the server confirms removal is the row taken out of the list.
 */
package tv.fenlebex.settings.views.content;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.cache.impl.CacheManagerImpl;
import tv.fenlebex.library.managers.device.api.DeviceTypeMask;
import tv.fenlebex.library.managers.device.api.model.CastDevice2;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.CacheKey;
import tv.fenlebex.settings.adapters.DeviceListAdapter;
import tv.fenlebex.settings.contract.ChannelActionListener;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.dragsortlistview.DragSortListView;
import tv.fenlebex.utils.strings.TextKey;
import app.remote.keymap.RemoteKeyMap;
import tv.fasternet.stb.R;

public class SettingManageDevicesView extends AbstractSettingsContentView {
    public SettingManageDevicesView(Context context) {
        super(context);

        // always set the child view
        this.listView = (DragSortListView) LayoutInflater.from(getContext()).inflate(R.layout.layout_remove_listview, this, false);
        addItemView(listView);
        // These listener fields already hold their objects here, because Java runs field
        // initializers right after super() and before the rest of the constructor body.
        listView.setRemoveListener(removeListener);
        listView.setOnKeyListener(keyListener);

        // The load finishes asynchronously; until it succeeds, adapter is null and every delete
        // request is ignored.
        loadDevices();
        this.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // remapped delete key of the remote
                if (RemoteKeyMap.translateKey(keyCode) == 2032) {
                    // The key is consumed on both down and up, but only the down action asks for
                    // deletion, so one press opens one dialog.
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        // The selected position can be negative when no row is selected;
                        // onDeleteRequested returns early in that case.
                        actionListener.onDeleteRequested(listView.getSelectedItemPosition(), -1);
                    }
                    return true;
                }

                return false;
            }
        });

        ColorDrawable transparentDrawable = new ColorDrawable();
        transparentDrawable.setColor(Color.TRANSPARENT);

        ColorDrawable focusDrawable = new ColorDrawable();
        focusDrawable.setColor(ThemeHelper.resolveColor("color-focus-background"));

        // A StateListDrawable uses the first state that matches, so the wildcard transparent entry
        // must come last; placed earlier, it would match every state and hide the focus color.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, focusDrawable);
        drawable.addState(new int[]{android.R.attr.state_pressed}, focusDrawable);
        drawable.addState(new int[]{android.R.attr.state_selected}, focusDrawable);
        drawable.addState(StateSet.WILD_CARD, transparentDrawable);

        listView.setSelector(drawable);
    }

    public DragSortListView getDragSortListView() {
        return this.listView;
    }

    private void loadDevices() {
        showProgress();

        BackgroundTask<List<CastDevice2>> task = new BackgroundTask<>(new Task<List<CastDevice2>>() {
            @Override
            public List<CastDevice2> run() throws Exception {
                // not to display cast devices
                int deviceMask = DeviceTypeMask.ALL.value()
                        & ~DeviceTypeMask.CAST.value();

                // invalidate cache
                CacheManagerImpl.getInstance().removeGroup(CacheKey.DEVICE_LIST);

                // Clearing the device list cache group first makes this call fetch fresh data
                // instead of returning an earlier cached list.
                return DeviceManagerImpl.getInstance().getDevices(deviceMask);
            }
        }, new RestCallback<List<CastDevice2>>() {
            @Override
            public void onSuccess(List<CastDevice2> items) {
                if (items != null) {
                    // The adapter gets its own ArrayList copy, so adapter.remove changes that copy
                    // and not the list the manager returned. A null result keeps whatever adapter
                    // was there before.
                    adapter = new DeviceListAdapter(
                            getContext(),
                            new ArrayList<CastDevice2>(items),
                            actionListener
                    );
                    listView.setAdapter(adapter);
                }

                // Progress is hidden on both paths; on failure the list simply stays as it was,
                // with no message.
                hideProgress();
            }

            @Override
            public void onFailure(Throwable exception) {
                hideProgress();
            }
        });

        task.execute();
    }

    /**
     * Receives the row index from DragSortListView and removes that device from the adapter only,
     * with no server call.
     */
    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            // remove from adapter
            CastDevice2 item = adapter.getItem(which);
            adapter.remove(item);
        }
    };

    private ChannelActionListener actionListener = new ChannelActionListener() {
        @Override
        public void onItemSelected(int position) {
        }

        @Override
        public void onDeleteRequested(final int position, long id) {
            // Blocks requests made before the load finishes, and bad positions such as -1 when
            // nothing is selected or an index past the end.
            if (adapter == null || position < 0 || position >= adapter.getCount()) {
                return;
            }
            new AlertDialog.Builder(getContext())
                    .setTitle(LocalizationManager.getInstance().get(TextKey.BEETV_SETTINGS_ITEM_DEVICES_DEVICE_DELETE_TITLE, String.class))
                    .setMessage(LocalizationManager.getInstance().get(TextKey.BEETV_SETTINGS_ITEM_DEVICES_DEVICE_DELETE_MESSAGE, String.class))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The device is looked up when Yes is pressed, using the position
                            // captured when the dialog was opened.
                            final CastDevice2 item = (CastDevice2)listView.getAdapter().getItem(position);
                            notifyParentNext();
                            BackgroundTask<Boolean> task = new BackgroundTask<>(new Task<Boolean>() {
                                @Override
                                public Boolean run() throws Exception {
                                    return DeviceManagerImpl.getInstance().removeDevice(item.getId());
                                }
                            }, new RestCallback<Boolean>() {
                                @Override
                                public void onSuccess(Boolean result) {
                                    // On true, the row at the captured position is removed; on
                                    // false or failure, an error is shown and the list is left
                                    // unchanged.
                                    if (result) {
                                        notifyParentMessage(TextKey.BEETV_SETTINGS_ITEM_DEVICES_DEVICE_DELETE_SUCCESS);
                                        listView.removeItem(position);
                                    } else {
                                        showError(TextKey.BEETV_SETTINGS_ITEM_DEVICES_DEVICE_DELETE_ERROR);
                                    }
                                }

                                @Override
                                public void onFailure(Throwable exception) {
                                    showError(TextKey.BEETV_SETTINGS_ITEM_DEVICES_DEVICE_DELETE_ERROR);
                                }
                            });
                            task.execute();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

        }
    };

    View.OnKeyListener keyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            int remapKeyCode = RemoteKeyMap.translateKey(keyCode);
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Enter on the list opens the same delete confirmation as the remapped delete key
                // on the parent view.
                if (remapKeyCode == KeyEvent.KEYCODE_ENTER) {
                    actionListener.onDeleteRequested(listView.getSelectedItemPosition(), -1);
                    return true;
                } else if(remapKeyCode == KeyEvent.KEYCODE_DPAD_DOWN
                        && listView != null && adapter != null) {
                    // consume the key on the last item
                    CastDevice2 selectedItem = (CastDevice2) listView.getSelectedItem();
                    int selectedPosition = adapter.getPosition(selectedItem);
                    if (selectedPosition == adapter.getCount() - 1)
                        return true;
                }
            }

            return false;
        }
    };

    /**
     * Null until the first successful load; every use checks for this or runs only after a load
     * has succeeded.
     */
    private DeviceListAdapter adapter;
    /**
     * Has no initializer, so field initialization does not overwrite the value the constructor
     * assigns.
     */
    private DragSortListView listView;
}
