/*
 * Drives a two-level channel browser panel. A ViewFlipper alternates between two ListViews, each
 * of which can hold either categories or channels, and a side EPG list shows the programs of the
 * chosen channel. show() makes the panel visible, subscribes to parental lock events and loads the
 * bundle for a ChannelSource. Moving right or clicking a category fills the list that is not shown
 * and flips to it, while handleBack closes the EPG, climbs one category level or closes the panel.
 * Every data fetch runs in a BackgroundTask whose RestCallback then updates adapters, check marks
 * and the title, and the callbacks pass the id of the shared userChannelCategory up through
 * ChannelListCallback.
 */
package tv.fenlebex.video;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.List;

import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.MainActivity;
import tv.fenlebex.library.managers.content.api.channel.ChannelManager;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannelBundle;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannelCategory;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.content.impl.EpgManagerImpl;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.localization.api.LocalizationApi;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.libs.MaskableFrameLayout;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ViewFadeUtils;
import tv.fenlebex.utils.ViewUtils;
import tv.fenlebex.utils.helpers.ContentActions;
import tv.fenlebex.utils.helpers.PlayerDialogs;
import tv.fenlebex.utils.keys.KeyCodeMapper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.video.adapters.CategoryListAdapter;
import tv.fenlebex.video.adapters.ChannelListAdapter;
import tv.fenlebex.video.adapters.EpgListAdapter;
import tv.fenlebex.video.adapters.PagedBaseAdapter;
import tv.fenlebex.video.playback.ChannelInfoFader;
import tv.fenlebex.video.layouts.ChannelInfoListLayout;
import tv.fenlebex.video.layouts.InfiniteStickyHeaderListView;
import tv.fenlebex.video.player.ChannelActionHandler;
import tv.fenlebex.video.views.BottomBarMaskDrawable;
import tv.fasternet.stb.R;

public class ChannelListPanel implements EventListener {

	private final MainActivity activity;
	private ImageView leftArrow;
	private ListView categoriesList;
	private TextView categoryTitle;
	private View upImage;

	private ViewFlipper viewFlipper;
	private ListView channelsList;
	/**
	 * Category whose contents are on screen, or null at the top level. handleBack reads it to pick
	 * the level to climb to, and the EPG and channel click paths pass its id to the listener.
	 */
	private UserChannelCategory userChannelCategory;
	private Animation inRightAnimation;
	private Animation outLeftAnimation;
	private Animation outRightAnimation;
	private Animation inLeftAnimation;
	private InfiniteStickyHeaderListView epgList;
	private final ChannelInfoFader epgController;
	private ChannelInfoListLayout layout;
	
	private final ChannelListCallback listener;
	/**
	 * Source of the last bundle that loaded successfully. The parental lock handler reloads this
	 * same source.
	 */
	private ChannelSource sourceType = ChannelSource.CURRENT;
	
	
	/**
	 * Initializes a new instance of the ChannelListPanel class.
	 * 
	 * @param listener
	 *            The callback for panel events.
	 * @param activity
	 *            The hosting activity.
	 * @param template
	 *            The template.
	 */
	public ChannelListPanel(ChannelListCallback listener, MainActivity activity, View template) {
		this.listener = listener;
		this.activity = activity;

		leftArrow = template.findViewById(R.id.channel_list_left_arrow);

		layout = template.findViewById(R.id.channel_listview_layout);
		
		MaskableFrameLayout maskLayout = template.findViewById(R.id.channel_listview_maskable_frame);
		maskLayout.setMask(new BottomBarMaskDrawable(activity, maskLayout));
		ViewUtils.applyClipping(maskLayout);
				
		upImage = template.findViewById(R.id.up_image);
		View backImage = template.findViewById(R.id.back_image);

		epgList = (InfiniteStickyHeaderListView) layout
				.findViewById(R.id.channel_list_epg_list);
		// The fader shows and hides the EPG list. loadEpg and hideEpgIfVisible both go through it.
		epgController = new ChannelInfoFader(layout, epgList, backImage);
		
		viewFlipper = ((ViewFlipper) layout
				.findViewById(R.id.channel_list_viewflipper));
		categoriesList = ((ListView) layout
				.findViewById(R.id.channel_categories));
		channelsList = ((ListView) layout
				.findViewById(R.id.category_channels));
		categoryTitle = ((TextView) layout
				.findViewById(R.id.channel_list_category_title));

		// Two animation pairs are loaded: left-in with right-out for moving up a level, and
		// right-in with left-out for moving down.
		inLeftAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.slide_in_left);
		outRightAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.slide_out_right);
		
		inRightAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.slide_in_right);
		outLeftAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.slide_out_left);
		
		// The flipper starts with the upward pair. Each flip below sets its pair again just before
		// flipping.
		viewFlipper.setInAnimation(inLeftAnimation);
		viewFlipper.setOutAnimation(outRightAnimation);
		// The arrow and the title bar both act as a back button through handleBack.
		leftArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View target) {
				handleBack();
			}
		});
		LinearLayout titleBg = (LinearLayout) layout
				.findViewById(R.id.channel_list_category_title_background);
		titleBg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBack();
			}
		});
		// Each list is bound with the other as its target, so moving right from either one fills
		// the hidden list and the flipper alternates between the two.
		bindCategoryKeys(categoriesList, channelsList);
		bindCategoryKeys(channelsList, categoriesList);
		bindChannelClicks(categoriesList, channelsList);
		bindChannelClicks(channelsList, categoriesList);

		epgList.setLoadingView(LayoutInflater.from(this.activity).inflate(R.layout.loading_listview_item, null));
		epgList.setDrawingListUnderStickyHeader(false);
		// Single choice lets one program row carry the check mark that loadEpg sets.
		epgList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		ColorDrawable colord = new ColorDrawable();
		colord.setColor(ThemeHelper.resolveColor("color-player"));
		
		// Pressed, focused and selected rows get the player theme color. The empty state set,
		// added last, matches every other state and draws nothing; StateListDrawable uses the
		// first matching entry, so this catch-all must stay last.
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] { android.R.attr.state_pressed }, colord);
		selector.addState(new int[] { android.R.attr.state_focused }, colord);
		selector.addState(new int[] { android.R.attr.state_selected }, colord);
		selector.addState(new int[] { }, null);
		

		epgList.setSelector(selector);
	    
		epgList.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View epgView, int keyCode, KeyEvent event) {

				// While the help screen is shown the key is not consumed, so it is left to other
				// handlers.
				if(((MainActivity)viewFlipper.getContext()).isHelpScreenShown()) {
					return false;
				}

				if (event.getAction() == KeyEvent.ACTION_DOWN) {

					// Raw codes pass through the remote key map and then the key mapper, so every
					// comparison below uses mapped codes.
					keyCode = KeyCodeMapper.map(RemoteKeyMap
							.translateKey(keyCode));
					
					// Left or back moves focus to the visible category or channel list, also
					// requesting it in touch mode, and then hides the EPG.
					if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK) {
						viewFlipper.getCurrentView().requestFocus();
						viewFlipper.getCurrentView().requestFocusFromTouch();
						hideEpgIfVisible();
						return true;
					}

					// The two action codes below act on the program under the selection, so they
					// need both an adapter and a selected row. Otherwise the key is not consumed.
					if (epgList.getAdapter() != null) {
						if (epgList.getSelectedItemPosition() >= 0) {
							switch (keyCode) {
							case 2031:
							case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
								// The selected Program, the current category id and the mapped key
								// code go to ContentActions.
								Program p = (Program) epgList.getAdapter().getItem(
										epgList.getSelectedItemPosition());
								ContentActions.handleAction(keyCode, p,
										userChannelCategory.getId(),
										activity);
								
								return true;
							}
							}
						}
					}
				}
				return false;
			}
		});
		epgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Without a current category there is no id to report, so the click is ignored.
				if (userChannelCategory != null) {
					final long categoryId = userChannelCategory.getId();
					listener.onChannelSelected((Program) epgList.getAdapter().getItem(position), categoryId);
				}
			}
		});
		epgList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				PlayerDialogs
						.showEpgDialog(
								(Program) epgList.getAdapter().getItem(position),
								activity);
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
		applyTheme();
	}

	private void applyTheme() {
		ThemeHelper.applyThemeToChild(layout, R.id.channel_list_background,
				ThemeConfig.create().setBackgroundColorKey("color-player"));
		ThemeHelper.applyThemeToChild(layout, R.id.channel_list_epg_list,
				ThemeConfig.create().setBackgroundColorKey("color-player"));
		ThemeHelper.applyTheme(leftArrow,
				ThemeConfig.create().setBackgroundColorKey("color-menu-header").setImageResId(R.drawable.cil_arrow_left));
		ThemeHelper.applyThemeToChild(layout, R.id.channel_list_category_title_background,
				ThemeConfig.create().setBackgroundColorKey("color-menu-header"));
		ThemeHelper.applyTheme(categoryTitle,
				ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_l));
	}

	public boolean isShown() {
		return layout.getVisibility() == View.VISIBLE;
	}

	public void show(final ChannelSource source) {
		// A second call while visible is ignored, so the event registration and the load run once
		// per opening.
		if (isShown()) {

			return;
		}
		layout.setVisibility(View.VISIBLE);
		EventBus.getInstance().register(this, true,
				new ManagerEvent[] { ManagerEvent.PARENTAL_UNLOCKED, ManagerEvent.PARENTAL_LOCKED });
		upImage.setVisibility(View.GONE);
		// Cleared here so that the bundle's category, set in loadSource's callback, becomes the
		// current one.
		userChannelCategory = null;
		currentList().requestFocus();

		// The Handler posts to the calling thread's looper. After 1000 ms currentList() is
		// evaluated again, so if the source load has flipped the panel by then, the newly shown
		// list gets focus.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						currentList().requestFocus();					
					}
				}, 1000);
		
		loadSource(source);

		// onOpened fires right away, before the bundle has loaded.
		if(listener != null) {
			listener.onOpened();
		}
	}

	private void loadSource(final ChannelSource source) {
		BackgroundTask<UserChannelBundle> task = new BackgroundTask<UserChannelBundle>(new Task<UserChannelBundle>() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public UserChannelBundle run() throws Exception {
				UserChannelBundle userChannelBundle = null;
				// CURRENT maps to the current selection and FAVORITE to the default selection.
				// Every other value, RADIO included, maps to getSelection().
				if(source == ChannelSource.CURRENT) {
					userChannelBundle =  ChannelManagerImpl.getInstance().getCurrentSelection();
				}
				else if(source == ChannelSource.FAVORITE) {
					userChannelBundle =  ChannelManagerImpl.getInstance().getDefaultSelection();
				}
				else {
					userChannelBundle =  ChannelManagerImpl.getInstance().getSelection();
				}

				return userChannelBundle;
			}
		}, new RestCallback<UserChannelBundle>() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onSuccess(final UserChannelBundle result) {
				// A null bundle leaves the lists and sourceType unchanged.
				if (result != null) {
					sourceType = source;
					final ListView listView = currentList();
					userChannelCategory = result.getUserChannelCategory();
					ViewFadeUtils.setTextWithFade(categoryTitle, result.getUserChannelCategory().getTitle(), ViewFadeUtils.AlphaLevel.FULL_ALPHA, 150);

					// A leaf category's channels go into the list already on screen, with no flip.
					// A category with children has them loaded into the hidden list, which is then
					// flipped in.
					if (result.getUserChannelCategory().isLeaf()) {
						showChannelsFor(listView, result.getUserChannelCategory(), true);
					} else {
						loadChannelsInto(otherList(), result.getUserChannelCategory(), true);
					}

				}
			}

		});
		task.execute();

	}

	
	/**
	 * Current list.
	 *
	 * @return the list view
	 */
	private ListView currentList() {
		// The list is chosen by the id of the flipper's visible child: the categories id gives
		// categoriesList and any other id gives channelsList. With these two children, showNext
		// and showPrevious simply toggle between them.
		return viewFlipper.getCurrentView().getId() == R.id.channel_categories ? categoriesList : channelsList;
	}

	/**
	 * Other list.
	 *
	 * @return the list view
	 */
	private ListView otherList() {
		// Mirror of currentList. It returns the list not on screen, which the loads fill before a
		// flip.
		return viewFlipper.getCurrentView().getId() == R.id.channel_categories ? channelsList : categoriesList;
	}

	/**
	 * Handles the event that we need to go back. 
	 */
	private void handleBack() {
		// Order of steps: an open EPG is closed first, then one category level is climbed, and
		// only at the top level with no EPG open does the panel close.
		if (hideEpgIfVisible()) {
			// We hid now epg
		} else if (null != userChannelCategory) {
			if (userChannelCategory.hasParent()) {
				// getCategories(id) lists the siblings of id, that is the level above this one.
				loadChannels(userChannelCategory.getId());
			} else {
				// A root category climbs to the top level, where a null id asks for the top
				// categories.
				loadChannels(null);
			}
		} else {
			this.hide();
		}
	}

	/**
	 * Loads the specified category_id.
	 *
	 * @param categoryId the category_id
	 */
	private void loadChannels(final Long categoryId) {
		// Null means the top level, which has no level further back, so the arrow is hidden.
		if (categoryId == null) {
			// Hide the arrow here
			leftArrow.setVisibility(View.GONE);
		} else {
			leftArrow.setVisibility(View.VISIBLE);
		}

		final ChannelManager channelManager = ChannelManagerImpl.getInstance();
		
		BackgroundTask<List<UserChannelCategory>> task = new BackgroundTask<List<UserChannelCategory>>(new Task<List<UserChannelCategory>>() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public List<UserChannelCategory> run() throws Exception {
				return channelManager.getCategories(categoryId);
			}
		}, new RestCallback<List<UserChannelCategory>>() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onSuccess(final List<UserChannelCategory> result) {
				// The id of the category being left is read before the branches below replace
				// userChannelCategory, so its row can be marked afterwards.
				final Long curId = userChannelCategory.getId();
				if(categoryId != null) {
					// Below the top level, the new current category is the parent of the listed
					// rows, fetched through the first row's parent id. Its title replaces the
					// header when it arrives.
					BackgroundTask<UserChannelCategory> task2 = new BackgroundTask<UserChannelCategory>(new Task<UserChannelCategory>() {
						
						@Override
						public UserChannelCategory run() throws Exception {
							return channelManager.getCategory(result.get(0).getParentId());
						}
					}, new RestCallback<UserChannelCategory>() {
	
						@Override
						public void onSuccess(UserChannelCategory result) {
							userChannelCategory = result;
							ViewFadeUtils.setTextWithFade(categoryTitle, result.getTitle(), ViewFadeUtils.AlphaLevel.FULL_ALPHA, 150);
						}
						
					});
					task2.execute();
				}
				else {
					// At the top level the header shows the localized top title and no category is
					// current.
					LocalizationApi loc = LocalizationManager.getInstance();
					ViewFadeUtils.setTextWithFade(categoryTitle, loc.get(TextKey.BEETV_CHANNEL_LIST_TOP_CATEGORY_TITLE, String.class), ViewFadeUtils.AlphaLevel.FULL_ALPHA, 150);
					userChannelCategory = null;
				}
				
				final ListView switchList = otherList();
				switchList.setAdapter(new CategoryListAdapter(activity,
						result));
				
				
				// For example, leaving category 7 when the result holds ids 5, 7 and 9 checks and
				// selects index 1, so the cursor lands on the row the user came from.
				if (curId != null) {
					for (int i = 0; i < result.size(); i++) {
						if (result.get(i).getId().longValue() == curId.longValue()) {
							switchList.setItemChecked(i, true);
							switchList.setSelection(i);
							break;
						}
					}
				}
				// The upward pair is set before showPrevious so the filled list slides in from the
				// left.
				viewFlipper.setInAnimation(inLeftAnimation);
				viewFlipper.setOutAnimation(outRightAnimation);
				viewFlipper.showPrevious();
			}
		});
		task.execute();
		
	}

	/**
	 * Shows the channels for category.
	 *
	 * @param listView the list view
	 * @param category the category
	 * @param quick the quick
	 */
	private void showChannelsFor(final ListView listView, final UserChannelCategory category, final boolean quick) {
		// The back arrow is shown because handleBack can always leave a channel list, either one
		// level up or to the top level.
		leftArrow.setVisibility(View.VISIBLE);
		
		ViewFadeUtils.setTextWithFade(categoryTitle, category.getTitle(), ViewFadeUtils.AlphaLevel.FULL_ALPHA, 150);
		
		final ChannelManager channelManager = ChannelManagerImpl.getInstance();
		
		BackgroundTask<List<UserChannel>> task = new BackgroundTask<List<UserChannel>>(new Task<List<UserChannel>>() {

			@Override
			public List<UserChannel> run() throws Exception {
				return channelManager.getChannels(category.getId(), true);				
			}
		}, new RestCallback<List<UserChannel>>() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onSuccess(final List<UserChannel> result) {
				final ChannelListAdapter adapter = new ChannelListAdapter(activity, result, new ChannelActionHandler() {

					@Override
					public void onChannelClicked(final String channelId, int position) {
						// Only one row stays checked: clicking another row clears the old check,
						// then the clicked row is checked and its EPG is loaded.
						if(listView.getCheckedItemPosition() != position) {
							listView.setItemChecked(listView.getCheckedItemPosition(), false);
						}
						listView.setItemChecked(position, true);
						
						loadEpg(channelId);
					}
				});
				listView.setAdapter(adapter);
				
				// Once the adapter is set, the playing channel is fetched and its row, matched by
				// channel id, is checked at once. setSelection is posted to run later on the
				// list's thread.
				BackgroundTask<UserChannel> task2 = new BackgroundTask<UserChannel>(new Task<UserChannel>() {

					@Override
					public UserChannel run() throws Exception {
						return channelManager.getCurrentChannel();				
					}
				}, new RestCallback<UserChannel>() {

					/**
					 * {@inheritDoc}
					 */
					@Override
					public void onSuccess(UserChannel current) {
						// If the playing channel is not in this category, nothing is checked or
						// selected.
						for (int i = 0; i < result.size(); i++) {
							if (result.get(i).getChannelId().equals(current.getChannelId())) {
								final int index = i;
								listView.post(new Runnable() {
									@Override
									public void run() {
										listView.setSelection(index);
									}
								});
								listView.setItemChecked(i, true);
								break;
							}
						}
						
					}
				});
				task2.execute();
				
				// quick is true only from loadSource, where the channels go into the list already
				// on screen. The key and click paths pass false and flip forward with the right-in
				// pair.
				if(!quick) {
					viewFlipper.setInAnimation(inRightAnimation);
					viewFlipper.setOutAnimation(outLeftAnimation);
					viewFlipper.showNext();
				}
				
			}
		});
		task.execute();
	}
	

	/**
	 * Loads the channels into.
	 *
	 * @param listView the list view
	 * @param category the category
	 * @param quick the quick
	 */
	private void loadChannelsInto(final ListView listView, final UserChannelCategory category, boolean quick) {
		// The header switches to the category at once, before its children load.
		ViewFadeUtils.setTextWithFade(categoryTitle, category.getTitle(), ViewFadeUtils.AlphaLevel.FULL_ALPHA, 150);

		BackgroundTask<List<UserChannelCategory>> task = new BackgroundTask<List<UserChannelCategory>>(new Task<List<UserChannelCategory>>() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public List<UserChannelCategory> run() throws Exception {
				return ChannelManagerImpl.getInstance().getCategories(category.getId(), false);
			}
		}, new RestCallback<List<UserChannelCategory>>() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onSuccess(List<UserChannelCategory> result) {
				CategoryListAdapter adapter = new CategoryListAdapter(activity, result);
				listView.setAdapter(adapter);

				// Forward flips use the right-in, left-out pair, so the filled list slides in from
				// the right.
				viewFlipper.setInAnimation(inRightAnimation);
				viewFlipper.setOutAnimation(outLeftAnimation);
				viewFlipper.showNext();

			}
		});

		task.execute();

	}

	/**
	 * Hide.
	 */
	public void hide() {
		// A call while already hidden is ignored, so the unregister and onClosed run once per
		// opening.
		if (!isShown()) {
			return;
		}
		layout.setVisibility(View.GONE);
		EventBus.getInstance().unregister(this, ManagerEvent.PARENTAL_UNLOCKED, ManagerEvent.PARENTAL_LOCKED);
		upImage.setVisibility(View.VISIBLE);
		// Focus leaves the list and any open EPG is closed before the listener hears of the close.
		currentList().clearFocus();
		hideEpgIfVisible();
		if(listener != null) {
			listener.onClosed();
		}
	}

	private void loadEpg(final String channelId) {
		// The EPG is shown before the programs are fetched, so it is visible while they load.
		epgController.show();
		
		final EpgManager epgManager = EpgManagerImpl.getInstance();

		BackgroundTask<List<Program>> task = new BackgroundTask<List<Program>>(new Task<List<Program>>() {
			@Override
			public List<Program> run() throws Exception {
				return epgManager.getSeriesPrograms(channelId);
			}
		}, new RestCallback<List<Program>>() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onSuccess(final List<Program> programs) {

				EpgListAdapter adapter = new EpgListAdapter(activity, programs, channelId);
				epgList.setAdapter(adapter);
				// Loading mode is turned off when the new adapter is set. It is turned back on
				// only after the next program's row is selected, so if no program matches, it
				// stays off.
				epgList.disableLoadingMode();
				
				BackgroundTask<Program> task2 = new BackgroundTask<Program>(new Task<Program>() {
					@Override
					public Program run() throws Exception {
						return epgManager.getNextProgram(channelId);
					}
				}, new RestCallback<Program>() {

					/**
					 * {@inheritDoc}
					 */
					@Override
					public void onSuccess(final Program current) {
						// Programs are matched by program id. The matching row is checked and
						// selected in a posted runnable.
						for (int i = 0; i <  programs.size(); i++) {
							if (programs.get(i).getProgramId().equals(current.getProgramId())) {
								
								final int index = i;

								epgList.post(new Runnable() {

									@Override
									public void run() {
										epgList.setItemChecked(index, true);
										epgList.setSelection(index);
										epgList.enableLoadingMode();
									}
								});

								break;
							}
						}
						
					}
				});
				task2.execute();
				
			}
		});
		task.execute();
		
	}

	/**
	 * Returns true only when it closed the EPG, which lets handleBack stop at that step.
	 */
	private boolean hideEpgIfVisible() {
		if (epgList.getVisibility() == View.VISIBLE) {
			epgController.hide();
			return true;
		}
		return false;
	}

	/**
	 * Handles keys for listView. targetList is the list that gets filled when moving right. The
	 * action depends on the type of the selected item, not on which list this is.
	 */
	private void bindCategoryKeys(final ListView listView, final ListView targetList) {
		listView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View source, int actualKeyCode, KeyEvent event) {
				// The code is mapped before the help-screen check, and every case below compares
				// mapped codes.
				int keyCode = KeyCodeMapper.map(RemoteKeyMap
						.translateKey(actualKeyCode));

				if(((MainActivity)viewFlipper.getContext()).isHelpScreenShown()) {
					return false;
				}

				switch (keyCode) {
				// Back and left consume both the down and the up event but act only on down, so
				// one press acts once.
				case KeyEvent.KEYCODE_BACK:
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						hide();
					}
					return true;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						handleBack();
					}
					return true;
				// Channel up and down page by six rows on down. Their up events return false
				// straight away, so they never reach the default branch that closes the panel.
				case KeyEvent.KEYCODE_CHANNEL_UP:
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						pageUp(listView);
						return true;
					}
					return false;
				case KeyEvent.KEYCODE_CHANNEL_DOWN:
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						pageDown(listView);
						return true;
					}
					return false;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						// With no selected row the switch breaks and the event is not consumed. A
						// selected channel row opens its EPG and gets the check mark. A selected
						// category becomes current and fills targetList with channels for a leaf,
						// or with subcategories otherwise.
						int position = listView.getSelectedItemPosition();
						if (position == -1) {
							break;
						}
						if ((listView.getAdapter().getItem(position) instanceof UserChannel)) {
							loadEpg(((UserChannel) listView.getAdapter().getItem(position)).getChannelId());
							listView.setItemChecked(position, true);
						}
						
						if ((listView.getAdapter().getItem(position) instanceof UserChannelCategory)) {
							userChannelCategory = (UserChannelCategory) listView
									.getAdapter().getItem(position);

							if (userChannelCategory.isLeaf()) {

								showChannelsFor(targetList, userChannelCategory, false);
								
							} else {
								loadChannelsInto(targetList, userChannelCategory, false);
							}

						}

					}
					return true;

				case KeyEvent.KEYCODE_DPAD_DOWN:
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						// Moving up or down clears the check mark so only the selection highlight
						// moves. Returning false lets the ListView still handle the key itself.
						if (listView.getCheckedItemPosition() != -1) {
							listView.setItemChecked(listView.getCheckedItemPosition(),
									false);
						}
						int count = listView.getAdapter().getCount();
						// On the last row, down calls setSelection(0) before the ListView's own
						// handling. With 5 rows, down on index 4 selects index 0.
						if (listView.getSelectedItemPosition() == count - 1) {
							listView.setSelection(0);
						}

					}
					return false;
				case KeyEvent.KEYCODE_DPAD_UP:
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (listView.getCheckedItemPosition() != -1) {
							listView.setItemChecked(listView.getCheckedItemPosition(),
									false);
						}
						// Mirror of the down case: up on row 0 selects the last row, count - 1.
						if (listView.getSelectedItemPosition() == 0) {
							int count = listView.getAdapter().getCount();
							listView.setSelection(count - 1);
						}
					}
					return false;
				case KeyEvent.KEYCODE_ENTER: {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						int position = listView.getSelectedItemPosition();
						if(position == -1) {
							break;
						}
						// Enter turns the selection into an item click, so the listener set in
						// bindChannelClicks decides what happens. A fresh row view from getView is
						// passed along.
						listView.performItemClick(
								listView.getAdapter().getView(position, null, null),
								listView.getSelectedItemPosition(), listView
										.getAdapter().getItemId(position));
					}
					return true;
				}
				default:
					// Any other key closes the panel
					hide();
					break;
				}
				// Reached from the default branch, and from right or enter with no selection. In
				// each case the event is left unconsumed.
				return false;
			}

		});

	}

	/**
	 * Moves the selection six rows up, or does nothing if that would pass the top. From 10 it
	 * selects 4; from 3 it returns false. The check mark is cleared before moving.
	 */
	private boolean pageUp(ListView listView)
	{
		int position = listView.getSelectedItemPosition();
		position -=  6;

		if(position < 0) {
			return false;
		}
		
		listView.setItemChecked(listView.getCheckedItemPosition(), false);
		listView.setSelection(position);
		return true;
		
	}

	/**
	 * Moves six rows down only while staying below getCount(). With 12 rows, 5 goes to 11, while 6
	 * would reach 12 and returns false.
	 */
	private boolean pageDown(ListView listView)
	{
		int position = listView.getSelectedItemPosition();
		position += 6;
		if(position >= listView.getCount()) {
			return false;
		}
		
		listView.setItemChecked(listView.getCheckedItemPosition(), false);
		listView.setSelection(position);
		return true;
		
	}
	
	
	/**
	 * A click on a channel row reports the channel and the current category id, then closes the
	 * EPG. A click on a category row makes it current, moves the check mark, fills targetList and flips
	 * to it.
	 */
	private void bindChannelClicks(final ListView listView, final ListView targetList) {

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, View view,
					final int position, long id) {
				// A null list or adapter is logged and the click is dropped.
				if (listView == null || listView.getAdapter() == null) {
					Logger.error("LiveTvCategoriesAndChannelsList",
							"onItemClick cannot proceed: listview1 or it's adapter is null");
					return;
				}

				if ((listView.getAdapter().getItem(position) instanceof UserChannel)) {
					UserChannel item = ((UserChannel) listView.getAdapter().getItem(position));
					// The channel id and the current category id go to onCategorySelected. A
					// missing item or category only logs a warning, and in every case an open EPG
					// is then closed.
					if (item != null && userChannelCategory != null) {
						listener.onCategorySelected(item.getChannelId(), userChannelCategory.getId());
					} else if (item == null) {
						Logger.warn("LiveTvCategoriesAndChannelsList",
								"Cannot do channel selection since adapter returned NULL as selected item");
					} else {
						Logger.warn("LiveTvCategoriesAndChannelsList",
								"Cannot do channel selection since _userChannelCategory is set to NULL!");
					}

					hideEpgIfVisible();

				}
				if ((listView.getAdapter().getItem(position) instanceof UserChannelCategory)) {
					// Load the categories under this

					userChannelCategory = (UserChannelCategory) listView
							.getAdapter().getItem(position);


					// When another row held the check, the check is cleared at the selected
					// position, then the clicked row is checked.
					if(listView.getCheckedItemPosition() != position) {
						listView.setItemChecked(listView.getSelectedItemPosition(), false);
					}
					listView.setItemChecked(position, true);
					
					// A leaf fills targetList with its channels, and any other category fills it
					// with its children. Both paths flip forward.
					if (userChannelCategory.isLeaf()) {

						showChannelsFor(targetList, userChannelCategory, false);
						
					} else {
						loadChannelsInto(targetList, userChannelCategory, false);
					}
				}
			}
		});

	}

	/**
	 * The same touch listener goes to both lists, so it applies whichever one the flipper shows.
	 */
	public void setTouchListener(View.OnTouchListener onTouchListener) {
		this.categoriesList.setOnTouchListener(onTouchListener);
		this.channelsList.setOnTouchListener(onTouchListener);

	}

	public void onBackRequested() {
		// External back requests follow the same order as the arrow and the left key.
		handleBack();
	}

	@Override
	public void onEventReceived(ManagerEvent event, Event eventData) {
		// Events arrive only between show and hide, while registered. A lock change reloads the
		// last loaded source so the lists are rebuilt from the channel manager.
		if(event == ManagerEvent.PARENTAL_LOCKED || event == ManagerEvent.PARENTAL_UNLOCKED) {
			loadSource(sourceType);
		}
	}

	/**
	 * CURRENT and FAVORITE each pick their own manager selection, and RADIO takes the
	 * getSelection() branch.
	 */
	public enum ChannelSource {
		CURRENT,
		RADIO,
		FAVORITE
	}
	
	/**
	 * onOpened and onClosed bracket each opening. onCategorySelected receives a channel row click
	 * with the current category id, and onChannelSelected receives an EPG program click.
	 */
	public static interface ChannelListCallback {
		void onClosed();
		void onCategorySelected(String channelId, Long channelCategoryId);
		void onChannelSelected(Program selection, long categoryId);
		void onOpened();
	}

	/**
	 * Returns the flipper that holds both lists.
	 */
	public View getFlipper() {
		return viewFlipper;
	}
}
