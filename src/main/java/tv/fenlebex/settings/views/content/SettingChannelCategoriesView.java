/*
 * Shows the channels of one user channel category as a drag-sortable list, and lets a remote
 * control reorder channels, remove them or assign them to other categories. setContentId must run
 * first: it loads the category and its channels on a background task, records whether the category
 * can be reordered and resized, and installs a ChannelReorderAdapter wired to the channel action
 * listener. Key events drive a small mode machine (NONE, REORDER, REMOVE) that highlights rows,
 * moves items and opens the delete or add dialogs. Each change is applied to the adapter at once
 * and to the loaded category object on a background task, after which requestUpdate queues a keyed
 * pending action on the parent fragment, reached through a weak reference to the parent layout
 * taken on attach.
 */
package tv.fenlebex.settings.views.content;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.StateSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;

import java.lang.ref.WeakReference;
import java.util.List;

import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannelCategory;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.CollectionUtils;
import tv.fenlebex.library.messages.Predicate;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.settings.adapters.ChannelReorderAdapter;
import tv.fenlebex.settings.contract.ChannelActionListener;
import tv.fenlebex.settings.views.SettingsContentLayout;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.dragsortlistview.DragSortListView;
import tv.fenlebex.utils.helpers.ToastHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

public class SettingChannelCategoriesView extends DragSortListView {
    /**
     * Null until the setContentId callback installs it; the drop, remove and key handlers read it,
     * so they assume a list has already been loaded.
     */
    ChannelReorderAdapter adapter;
    /**
     * Id of the category shown. Every handler unboxes it with longValue(), so using them before
     * setContentId has stored an id throws a NullPointerException.
     */
    private Long contentId;
    private WeakReference<SettingsContentLayout> layoutRef;
    /**
     * Both flags are copied from the category's isReorderable and isResizable during the
     * background load in setContentId. Both are false until then, and in that state ENTER opens
     * the add dialog.
     */
    private boolean reorderable = false;
    private boolean deletable = false;
    /**
     * Edit state of the selected row; reset to NONE whenever the list loses focus.
     */
    private Mode mode = Mode.NONE;
    /**
     * Called by DragSortListView when a dragged row is dropped. It moves the row in the adapter at
     * once, then loads the category in the background and moves the channel to the same index
     * there. Example: dragging row 4 to row 1 removes item 4, inserts it at 1, then calls
     * moveChannel(id, 1). A drop where from equals to is ignored.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (from != to) {
                final UserChannel item = SettingChannelCategoriesView.this.adapter.getItem(from);
                SettingChannelCategoriesView.this.adapter.remove(item);
                SettingChannelCategoriesView.this.adapter.insert(item, to);
                new BackgroundTask<>(new Task() {
                    @Override
                    public Object run() throws Exception {
                        return loadCategory();
                    }

                    public UserChannelCategory loadCategory() throws Exception {
                        return ChannelManagerImpl.getInstance().getCategory(SettingChannelCategoriesView.this.contentId.longValue());
                    }
                }, new RestCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        handleCategory((UserChannelCategory) o);
                    }

                    public void handleCategory(UserChannelCategory category) {
                        // If the category cannot be loaded, only the on-screen order changes and
                        // no update is queued.
                        if (category == null) {
                            return;
                        }
                        category.moveChannel(item.getChannelId(), to);
                        SettingChannelCategoriesView.this.requestUpdate(SettingChannelCategoriesView.this.contentId.longValue());
                    }
                }).execute();
            }
        }
    };
    /**
     * Removes the swiped row from the adapter only; the category object itself is not changed
     * here.
     */
    private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int position) {
            UserChannel channel = SettingChannelCategoriesView.this.adapter.getItem(position);
            SettingChannelCategoriesView.this.adapter.remove(channel);
        }
    };
    /**
     * Shared by the adapter and the key listener for delete and add requests.
     */
    private ChannelActionListener channelActionListener = new ChannelActionListener() {
        @Override
        public void onDeleteRequested(final int position, final long categoryId) {
            // Asks for confirmation first. Only the Yes button starts the background work; No
            // closes the dialog and changes nothing.
            new AlertDialog.Builder(SettingChannelCategoriesView.this.getContext()).setTitle(LocalizationManager.getInstance().get(TextKey.BEETV_SETTINGS_ITEM_CHANNEL_CATEGORIES_CHANNEL_DELETE_TITLE, String.class)).setMessage(LocalizationManager.getInstance().get(TextKey.BEETV_SETTINGS_ITEM_CHANNEL_CATEGORIES_CHANNEL_DELETE_MESSAGE, String.class)).setPositiveButton(LocalizationManager.getInstance().get(TextKey.BEETV_YES, String.class), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new BackgroundTask<>(new Task() {
                        @Override
                        public Object run() throws Exception {
                            return loadCategory();
                        }

                        public UserChannelCategory loadCategory() throws Exception {
                            return ChannelManagerImpl.getInstance().getCategory(categoryId);
                        }
                    }, new RestCallback() {
                        @Override
                        public void onSuccess(Object o) {
                            handleCategory((UserChannelCategory) o);
                        }

                        public void handleCategory(UserChannelCategory category) {
                            if (category != null) {
                                // The channel is looked up by position after the category loads,
                                // so the row at that position must still hold the same channel.
                                // Its id leaves the category's id list before the row leaves the
                                // view.
                                UserChannel channel = (UserChannel) SettingChannelCategoriesView.this.getAdapter().getItem(position);
                                category.getChannelIds().remove(channel.getChannelId());
                                SettingChannelCategoriesView.this.removeItem(position);
                                SettingChannelCategoriesView.this.requestUpdate(SettingChannelCategoriesView.this.contentId.longValue());
                            }
                        }
                    }).execute();
                }
            }).setNegativeButton(LocalizationManager.getInstance().get(TextKey.BEETV_NO, String.class), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            }).setIcon(android.R.drawable.ic_dialog_alert).show();
        }

        @Override
        public void onAddRequested(final int position) {
            // Offers every resizable category in a multi-choice dialog, pre-checked where that
            // category already holds the selected channel.
            new BackgroundTask<>(new Task() {
                @Override
                public Object run() throws Exception {
                    return loadCategories();
                }

                public List<UserChannelCategory> loadCategories() throws Exception {
                    return CollectionUtils.filter(ChannelManagerImpl.getInstance().getAllCategories(), new Predicate() {
                        @Override
                        public boolean apply(Object o) {
                            return isMatch((UserChannelCategory) o);
                        }

                        public boolean isMatch(UserChannelCategory object) {
                            return object.isResizable();
                        }
                    });
                }
            }, new RestCallback() {
                @Override
                public void onSuccess(Object o) {
                    handleCategories((List) o);
                }

                public void handleCategories(final List<UserChannelCategory> list) {
                    if (list == null) {
                        return;
                    }
                    int count = list.size();
                    // An empty category list shows a toast instead of an empty dialog.
                    if (count <= 0) {
                        ToastHelper.showToast(SettingChannelCategoriesView.this.getContext(), LocalizationManager.getInstance().get(TextKey.BEETV_SETTINGS_ITEM_CHANNEL_CATEGORIES_CHANNEL_NO_CATEGORIES_TO_ADD_TO_MESSAGE, String.class));
                        return;
                    }
                    // Titles and check states are parallel arrays indexed like list, as
                    // setMultiChoiceItems expects.
                    final String[] items = new String[count];
                    final boolean[] checks = new boolean[count];
                    for (UserChannelCategory category : list) {
                        items[list.indexOf(category)] = category.getTitle();
                    }
                    for (UserChannelCategory category : list) {
                        UserChannel channel = (UserChannel) SettingChannelCategoriesView.this.getAdapter().getItem(position);
                        checks[list.indexOf(category)] = category.getChannelIds().contains(channel.getChannelId());
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingChannelCategoriesView.this.getContext());
                    builder.setTitle(LocalizationManager.getInstance().get(TextKey.BEETV_SETTINGS_ITEM_CHANNEL_CATEGORIES_CHANNEL_ADD_MESSAGE, String.class)).setMultiChoiceItems(items, checks, new DialogInterface.OnMultiChoiceClickListener() {
                        // Each tick takes effect at once: the category gains or loses the channel,
                        // and an update is queued for that category's id. The Yes button therefore
                        // only closes the dialog.
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            UserChannel channel = (UserChannel) SettingChannelCategoriesView.this.getAdapter().getItem(position);
                            if (isChecked) {
                                list.get(which).addChannel(channel.getChannelId());
                            } else {
                                list.get(which).removeChannel(channel.getChannelId());
                            }
                            SettingChannelCategoriesView.this.requestUpdate(list.get(which).getId().longValue());
                        }
                    }).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

                // Load failures are ignored, so no dialog appears.
                @Override
                public void onFailure(Throwable exception) {
                }
            }).execute();
        }
    };
    /**
     * Remote key handling. Codes are compared after RemoteKeyMap translation.
     */
    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            int globalKeycode = RemoteKeyMap.translateKey(keyCode);
            // Child index of the selected row among the attached rows, which is what the highlight
            // helpers expect. Example: selected position 12 with first visible position 10 gives
            // child 2.
            int selectedChildIndex = SettingChannelCategoriesView.this.getSelectedItemPosition() - SettingChannelCategoriesView.this.getFirstVisiblePosition();
            // On a deletable category, translated code 2032 skips the mode machine and goes to the
            // final branches. Every other key is handled below.
            if (!SettingChannelCategoriesView.this.deletable || globalKeycode != 2032) {
                // On key-down for a reorderable category, ENTER cycles modes: NONE enters REORDER,
                // REORDER returns to NONE, and REMOVE asks to delete the selected channel and
                // returns to NONE. Both key-down and key-up are consumed.
                if (globalKeycode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (SettingChannelCategoriesView.this.reorderable) {
                            if (SettingChannelCategoriesView.this.mode == Mode.NONE) {
                                SettingChannelCategoriesView.this.mode = Mode.REORDER;
                                SettingChannelCategoriesView.this.setItemHighlight(selectedChildIndex, SettingChannelCategoriesView.this.mode);
                            } else if (SettingChannelCategoriesView.this.mode == Mode.REORDER) {
                                SettingChannelCategoriesView.this.mode = Mode.NONE;
                                SettingChannelCategoriesView.this.clearItemHighlight(selectedChildIndex);
                            } else if (SettingChannelCategoriesView.this.mode == Mode.REMOVE) {
                                SettingChannelCategoriesView.this.mode = Mode.NONE;
                                SettingChannelCategoriesView.this.channelActionListener.onDeleteRequested(SettingChannelCategoriesView.this.getSelectedItemPosition(), SettingChannelCategoriesView.this.contentId.longValue());
                                SettingChannelCategoriesView.this.clearItemHighlight(selectedChildIndex);
                            }
                        }
                        // A category that is neither reorderable nor resizable opens the
                        // add-to-category dialog on ENTER instead. A deletable but non-reorderable
                        // category does nothing on ENTER.
                        if (!SettingChannelCategoriesView.this.reorderable && !SettingChannelCategoriesView.this.deletable) {
                            SettingChannelCategoriesView.this.channelActionListener.onAddRequested(SettingChannelCategoriesView.this.getSelectedItemPosition());
                        }
                    }
                    return true;
                } else if (SettingChannelCategoriesView.this.reorderable && SettingChannelCategoriesView.this.mode == Mode.REORDER && (globalKeycode == KeyEvent.KEYCODE_DPAD_UP || globalKeycode == KeyEvent.KEYCODE_CHANNEL_UP)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && SettingChannelCategoriesView.this.getSelectedItemPosition() - 1 >= 0) {
                        SettingChannelCategoriesView.this.moveItem(SettingChannelCategoriesView.this.getSelectedItemPosition(), SettingChannelCategoriesView.this.getSelectedItemPosition() - 1);
                        SettingChannelCategoriesView.this.clearItemHighlight(SettingChannelCategoriesView.this.getSelectedItemPosition() - SettingChannelCategoriesView.this.getFirstVisiblePosition());
                        SettingChannelCategoriesView.this.setItemHighlight((SettingChannelCategoriesView.this.getSelectedItemPosition() - 1) - SettingChannelCategoriesView.this.getFirstVisiblePosition(), SettingChannelCategoriesView.this.mode);
                        return false;
                    }
                    return true;
                } else if (SettingChannelCategoriesView.this.reorderable && SettingChannelCategoriesView.this.mode == Mode.REORDER && (globalKeycode == KeyEvent.KEYCODE_DPAD_DOWN || globalKeycode == KeyEvent.KEYCODE_CHANNEL_DOWN)) {
                    // Mirrors the up case, bounded by the adapter count: on the last row (count -
                    // 1) nothing moves and the key is consumed.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && SettingChannelCategoriesView.this.getSelectedItemPosition() + 1 < SettingChannelCategoriesView.this.getAdapter().getCount()) {
                        SettingChannelCategoriesView.this.moveItem(SettingChannelCategoriesView.this.getSelectedItemPosition(), SettingChannelCategoriesView.this.getSelectedItemPosition() + 1);
                        // Only the row background moves here; the drag and remove overlays keep
                        // their alpha.
                        View currentRow = SettingChannelCategoriesView.this.getChildAt(SettingChannelCategoriesView.this.getSelectedItemPosition() - SettingChannelCategoriesView.this.getFirstVisiblePosition());
                        if (currentRow != null) {
                            currentRow.findViewById(R.id.background).setVisibility(View.GONE);
                        }
                        View nextRow = SettingChannelCategoriesView.this.getChildAt((SettingChannelCategoriesView.this.getSelectedItemPosition() + 1) - SettingChannelCategoriesView.this.getFirstVisiblePosition());
                        if (nextRow != null) {
                            nextRow.findViewById(R.id.background).setVisibility(View.VISIBLE);
                        }
                        return false;
                    }
                    return true;
                } else if (globalKeycode == KeyEvent.KEYCODE_DPAD_LEFT && SettingChannelCategoriesView.this.mode == Mode.REORDER) {
                    SettingChannelCategoriesView.this.mode = Mode.REMOVE;
                    SettingChannelCategoriesView.this.setItemHighlight(selectedChildIndex, SettingChannelCategoriesView.this.mode);
                    return true;
                } else if (globalKeycode == KeyEvent.KEYCODE_DPAD_RIGHT && SettingChannelCategoriesView.this.mode == Mode.REMOVE) {
                    SettingChannelCategoriesView.this.mode = Mode.REORDER;
                    SettingChannelCategoriesView.this.setItemHighlight(selectedChildIndex, SettingChannelCategoriesView.this.mode);
                    return true;
                } else if (SettingChannelCategoriesView.this.mode == Mode.REMOVE && (globalKeycode == KeyEvent.KEYCODE_DPAD_LEFT || globalKeycode == KeyEvent.KEYCODE_DPAD_UP || globalKeycode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                    return true;
                } else {
                    // While reordering, right is swallowed too, so focus cannot leave the list
                    // sideways.
                    if (SettingChannelCategoriesView.this.mode == Mode.REORDER && (globalKeycode == KeyEvent.KEYCODE_DPAD_RIGHT || globalKeycode == KeyEvent.KEYCODE_DPAD_UP || globalKeycode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                        return true;
                    }
                    // Outside the edit modes, a D-pad down key-down on the last row is consumed, so
                    // focus cannot leave the list downward. Elsewhere the key passes to the list.
                    if (event.getAction() != KeyEvent.ACTION_DOWN || globalKeycode != KeyEvent.KEYCODE_DPAD_DOWN || SettingChannelCategoriesView.this.getSelectedItemPosition() != SettingChannelCategoriesView.this.getAdapter().getCount() - 1) {
                        return false;
                    }
                    return true;
                }
            } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                SettingChannelCategoriesView.this.channelActionListener.onDeleteRequested(SettingChannelCategoriesView.this.getSelectedItemPosition(), SettingChannelCategoriesView.this.contentId.longValue());
                SettingChannelCategoriesView.this.clearItemHighlight(selectedChildIndex);
                return true;
            } else {
                return true;
            }
        }
    };

    /**
     * Wires the drop, remove and key listeners and replaces the list selector with a state list.
     * Focused, pressed or selected rows get the theme's focus background; all others are
     * transparent. The wildcard state is added last because StateListDrawable uses the first entry
     * that matches, so any earlier position would hide the focus color.
     */
    public SettingChannelCategoriesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDropListener(this.dropListener);
        setRemoveListener(this.removeListener);
        setOnKeyListener(this.keyListener);
        ColorDrawable transparentDrawable = new ColorDrawable();
        transparentDrawable.setColor(Color.TRANSPARENT);
        ColorDrawable focusDrawable = new ColorDrawable();
        focusDrawable.setColor(ThemeHelper.resolveColor("color-focus-background"));
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, focusDrawable);
        drawable.addState(new int[]{android.R.attr.state_pressed}, focusDrawable);
        drawable.addState(new int[]{android.R.attr.state_selected}, focusDrawable);
        drawable.addState(StateSet.WILD_CARD, transparentDrawable);
        setSelector(drawable);
    }

    /**
     * Stores the id, then loads the category and its channels off the UI thread. The adapter is
     * replaced only when both the category and its channel list are found; a missing category,
     * null channels or a failure leave the current adapter in place. The reorder and delete flags
     * are set during the load, before the adapter is built from them.
     */
    public void setContentId(Long id) {
        this.contentId = id;
        new BackgroundTask<>(new Task() {
            @Override
            public Object run() throws Exception {
                return loadPair();
            }

            public Pair<UserChannelCategory, List<UserChannel>> loadPair() throws Exception {
                UserChannelCategory category = ChannelManagerImpl.getInstance().getCategory(SettingChannelCategoriesView.this.contentId.longValue());
                if (category != null) {
                    SettingChannelCategoriesView.this.reorderable = category.isReorderable();
                    SettingChannelCategoriesView.this.deletable = category.isResizable();
                    return new Pair<>(category, ChannelManagerImpl.getInstance().getChannels(SettingChannelCategoriesView.this.contentId.longValue(), false));
                }
                return null;
            }
        }, new RestCallback() {
            @Override
            public void onSuccess(Object o) {
                handlePair((Pair) o);
            }

            public void handlePair(Pair<UserChannelCategory, List<UserChannel>> pair) {
                if (pair == null) {
                    return;
                }
                List<UserChannel> channels = pair.second;
                UserChannelCategory category = pair.first;
                if (channels == null) {
                    return;
                }
                SettingChannelCategoriesView.this.adapter = new ChannelReorderAdapter(SettingChannelCategoriesView.this.getContext(), category, channels, SettingChannelCategoriesView.this.reorderable, SettingChannelCategoriesView.this.deletable, SettingChannelCategoriesView.this.channelActionListener);
                SettingChannelCategoriesView.this.setAdapter(SettingChannelCategoriesView.this.adapter);
            }

            @Override
            public void onFailure(Throwable exception) {
            }
        }).execute();
    }

    // Posts a keyed update for the given category to the parent fragment.
    private void requestUpdate(final long contentId) {
        // Does nothing while the view is detached, because layoutRef exists only between attach
        // and detach.
        SettingsContentLayout layout = getLayout();
        if (layout == null) {
            return;
        }
        // The key embeds the category id, so different categories get different keys. Example: id
        // 7 gives CHANNEL_CATEGORY_UPDATE_TYPE_7.
        String updateKey = "CHANNEL_CATEGORY_UPDATE_TYPE_" + contentId;
        layout.getParentFragment().addPendingAction(updateKey, new Runnable() {
            @Override
            public void run() {
                // The queued runnable calls deleteCategory for this id and rethrows any exception
                // as unchecked, so the failure surfaces to whoever runs the pending action.
                try {
                    ChannelManagerImpl.getInstance().deleteCategory(contentId);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Returns null before attach, after detach, or once the weakly held layout has been collected,
     * so every caller must check.
     */
    protected SettingsContentLayout getLayout() {
        if (this.layoutRef != null) {
            return this.layoutRef.get();
        }
        return null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The parent must be a SettingsContentLayout, or the cast throws. Holding it weakly keeps
        // this view from keeping the layout alive.
        ViewParent p = getParent();
        this.layoutRef = new WeakReference<>((SettingsContentLayout) p);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the reference here makes requestUpdate a no-op until the view is attached
        // again.
        if (this.layoutRef != null) {
            this.layoutRef.clear();
            this.layoutRef = null;
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Losing focus leaves any edit mode and un-highlights the selected row, so no
        // half-finished reorder or remove state survives.
        if (!gainFocus) {
            this.mode = Mode.NONE;
            clearItemHighlight(getSelectedItemPosition() - getFirstVisiblePosition());
        }
    }

    /**
     * Takes a child index, not an adapter position, and skips rows that are not attached. It shows
     * the row background and raises one overlay to 0.25 alpha: the drag handle for REORDER, the
     * remove control for REMOVE. NONE only shows the background.
     */
    private void setItemHighlight(int highlightIndex, Mode mode) {
        if (getChildAt(highlightIndex) == null) {
            return;
        }
        getChildAt(highlightIndex).findViewById(R.id.background).setVisibility(View.VISIBLE);
        if (mode == Mode.REORDER) {
            getChildAt(highlightIndex).findViewById(R.id.drag_handle_background).setAlpha(0.25f);
            getChildAt(highlightIndex).findViewById(R.id.click_remove_background).setAlpha(0.0f);
        } else if (mode == Mode.REMOVE) {
            getChildAt(highlightIndex).findViewById(R.id.drag_handle_background).setAlpha(0.0f);
            getChildAt(highlightIndex).findViewById(R.id.click_remove_background).setAlpha(0.25f);
        }
    }

    /**
     * Hides both overlays and the row background, undoing setItemHighlight for any mode; rows that
     * are not attached are skipped.
     */
    private void clearItemHighlight(int clearIndex) {
        if (getChildAt(clearIndex) == null) {
            return;
        }
        getChildAt(clearIndex).findViewById(R.id.drag_handle_background).setAlpha(0.0f);
        getChildAt(clearIndex).findViewById(R.id.click_remove_background).setAlpha(0.0f);
        getChildAt(clearIndex).findViewById(R.id.background).setVisibility(View.GONE);
    }

    /**
     * Edit states the key listener moves the selected row through.
     */
    private enum Mode {
        REORDER,
        REMOVE,
        NONE
    }
}
