/*
 * Shows one VOD category's contents as a focusable grid inside a category pager, and opens a
 * player dialog on click, long press or an ENTER-type key. The arguments supply the category and
 * its page position. onCreateView sets the column count, wires the listeners and starts
 * loadContent, which does one of three things: fetches the contents on a background task and hands
 * them to a VodGridAdapter, asks for a parental PIN, or shows the empty state. The reloadAfterPin
 * flag and the static pinDialog carry a locked load across visibility changes and PIN results, and
 * favorite or parental-lock changes trigger a reload or a redraw.
 */
package tv.fenlebex.vod;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.MainActivity;
import tv.fenlebex.helpscreen.HelpConfig;
import tv.fenlebex.helpscreen.HelpUtils;
import tv.fenlebex.helpscreen.callback.GlobalLayoutCallback;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.user.api.PinType;
import tv.fenlebex.library.managers.vod.VodManagerImpl;
import tv.fenlebex.library.managers.vod.dto.VodCategoryDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDto;
import tv.fenlebex.library.managers.vod.model.VodCategoryType;
import tv.fenlebex.settings.views.dialogs.PinDialogFragment;
import tv.fenlebex.utils.AbstractGridViewFragment;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.click.AdapterViewClickSupport;
import tv.fenlebex.utils.click.GridClickListener;
import tv.fenlebex.utils.helpers.PlayerDialogs;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.vod.adapter.VodGridAdapter;
import tv.fasternet.stb.R;

public class VodGridFragment extends AbstractGridViewFragment {

	private static String TAG = "VodGridFragment";
	private GridView gridView;
	private VodCategoryDto category;
	private TextView noContentView;
	private int categoryPosition;
	private boolean reloadAfterPin = false;
	private ProgressBar progressBar;

	/**
	 * Static, so one PIN dialog slot is shared by every instance of this fragment; while it is
	 * non-null, no page opens a second dialog.
	 */
	private static PinDialogFragment pinDialog;

	/**
	 * Runs when the pager shows or hides this page; a load deferred because the category was
	 * locked and the page hidden is retried once the page becomes visible. reloadAfterPin stays
	 * true until the PIN is verified, so every return to the page retries.
	 */
	@Override
	public void setUserVisibleHint(boolean visibleToUser) {
		super.setUserVisibleHint(visibleToUser);
		if (reloadAfterPin && visibleToUser) {
			loadContent();
		}
	}

	public VodGridFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_vod_grid, container, false);


		// Column count is 6 on unsupported builds, 5 on phones and 4 otherwise; the adapter's cell
		// sizing and the DPAD_UP/DOWN row stepping both use it.
		if (DeviceUtils.isUnsupportedBuild()) {
			columns = 6;
		} else {
			columns = DeviceUtils.isPhone() ? 5 : 4;
		}

		progressBar = view.findViewById(R.id.vod_progressBar);
		noContentView = view.findViewById(R.id.vod_gridView_no_content);
		gridView = view.findViewById(R.id.vod_gridView);
		gridView.setNumColumns(columns);

		Bundle arguments = getArguments();
		if (arguments != null) {
			category = arguments.getParcelable("ARGS_CATEGORY");
			// Defaults to -1 when no position is given; the value reaches VodGridAdapter as its
			// displayMode, which shows the grid help only for 1.
			categoryPosition = arguments.getInt("ARGS_POSITION", -1);
		}

		gridView.setOnItemSelectedListener(onItemSelectedListener);
		gridView.setOnItemLongClickListener(onItemLongClickListener);
		gridView.setOnKeyListener(onKeyListener);

		noContentView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					ThemeHelper.applyTheme(noContentView, ThemeConfig.create().setTextColorKey("color-focus"));
				} else {
					ThemeHelper.applyTheme(noContentView, ThemeConfig.create().setTextColorKey("color-text-disabled"));
				}
			}
		});

		// A single click opens the item; double clicks are ignored.
		AdapterViewClickSupport.attach(gridView, new GridClickListener() {
			@Override
			public void onItemClick(View itemView, int position) {
				openContent((VodContentDto) gridView.getAdapter().getItem(position));
			}

			@Override
			public void onDoubleClick(View itemView, int position) {
			}

		});

		// Waits until the grid is laid out, then anchors help entry 301 at the horizontal center
		// and one third of the way down the grid. It is shown only when the center x and the
		// vertical middle are both positive, e.g. x=-500 with width 800 gives -100, so nothing is
		// shown.
		HelpUtils.whenLaidOut(gridView, new GlobalLayoutCallback() {

			@Override
			public void onGlobalLayout(int x, int y, int width, int height) {
				int xAxis = x + width / 2;
				int yAxis = y + height / 3;
				if (xAxis > 0 && y + height / 2 > 0) {
					HelpUtils.showHelp((MainActivity)getActivity(), 301, new HelpConfig(xAxis, yAxis, true, HelpConfig.HorizontalAlignment.CENTER));
				}
			}
		});

		// Loading starts here, after category and the views are assigned, because loadContent uses
		// both.
		loadContent();
		return view;
	}

	/**
	 * Passes the chosen item, the category id and the adapter's full item list; the grid's adapter
	 * is a VodGridAdapter by then, since showContents sets it before any item exists to click.
	 */
	private void openContent(VodContentDto item) {
		PlayerDialogs.showVodDialogFull(item, getCategoryId(), ((VodGridAdapter) gridView.getAdapter()).getItems(), getActivity(), null, null);
	}

	private String getCategoryId() {
		if (category != null) {
			return category.getId();
		} else {
			return null;
		}
	}

	/**
	 * A null category and a failed or empty fetch all end in the empty state. For a locked
	 * category the PIN dialog opens only when getUserVisibleHint() is true; otherwise the load is deferred until
	 * the page is visible.
	 */
	private void loadContent() {
		if (category != null) {
			if (ParentalControl.isContentLocked(category)) {
				if (getUserVisibleHint()) {
					showParentalPin();
				} else {
					reloadAfterPin = true;
				}
				// The empty state stays up behind the dialog; only a verified PIN reloads and
				// replaces it.
				showEmptyState();
			} else {
				progressBar.setVisibility(View.VISIBLE);
				// fetchContents runs off the main thread, and the callback hides the progress bar
				// on both success and failure.
				new BackgroundTask<>(this::fetchContents, new RestCallback() {
					@Override
					public void onSuccess(Object obj) {
						List result = (List) obj;
						showContents(result);
					}

					public void showContents(List<VodContentDto> response) {
						progressBar.setVisibility(View.GONE);
						// A null or empty list counts as no content.
						if (response != null && response.size() > 0) {
							// Cells are sized from the grid's current width, so the grid must
							// already be measured when the results arrive.
							VodGridAdapter gridAdapter = new VodGridAdapter(getActivity(),
									response,
									gridView.getWidth(),
									columns, categoryPosition);
							hideEmptyState();
							gridView.invalidateViews();
							gridView.setAdapter(gridAdapter);
						} else {
							showEmptyState();
						}
					}

					@Override
					public void onFailure(Throwable error) {
						progressBar.setVisibility(View.GONE);
						showEmptyState();
					}
				}).execute();
			}
		} else {
			showEmptyState();
		}
	}

	/**
	 * This method is invoked and run inside background thread
	 */
	private List fetchContents() throws Exception {
		// Only reached from loadContent after its null check, so category is set.
		return VodManagerImpl.getInstance().getContentsForCategory(category.getId());
	}

	private void showParentalPin() {
		// A dialog from this or another page is still open; returning keeps dialogs from stacking.
		if (pinDialog != null) {
			return;
		}

		pinDialog = PinDialogFragment.newInstance(PinType.PARENTAL, true, "VOD_PIN_DIALOG");
		pinDialog.setListener(new PinDialogFragment.PinDialogListener() {

			@Override
			public void onPinVerified() {
				// Clearing the flag first stops setUserVisibleHint from loading again; the reload
				// goes straight to the fetch if ParentalControl now reports the category unlocked.
				reloadAfterPin = false;
				pinDialog = null;
				loadContent();
			}

			@Override
			public void onPinCancelled() {
				// Cancelling leaves reloadAfterPin as it was, so a deferred page still retries
				// when it is shown again.
				showEmptyState();
				pinDialog = null;
			}
		});

		if (getActivity() != null) {
			pinDialog.show(getActivity().getSupportFragmentManager(), PinDialogFragment.TAG);
		} else {
			// With no activity the dialog cannot be shown, so the shared slot is freed and the
			// load waits for the next visible hint.
			pinDialog = null;
			reloadAfterPin = true;
		}

	}

	private void showEmptyState() {
		noContentView.setVisibility(View.VISIBLE);
		ThemeHelper.applyTheme(noContentView, ThemeConfig.create()
				.setTextColorKey("color-text-disabled").setTextFromKey(TextKey.BEETV_NO_CONTENT));
		// INVISIBLE rather than GONE keeps the grid's layout space while the message shows.
		gridView.setVisibility(View.INVISIBLE);
	}

	private void hideEmptyState() {
		noContentView.setVisibility(View.GONE);
		gridView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onParentalLockChanged() {
		// Redrawing makes VodGridAdapter check each item's lock state again for its poster and
		// title, without fetching anything.
		if (gridView != null && gridView.getAdapter() != null) {
			((VodGridAdapter) gridView.getAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	protected void onFavoritesChanged() {
		// Only the favorites page reloads; its id is compared case-insensitively with the FAVORITE
		// type's string.
		if (category != null && VodCategoryType.FAVORITE.getAsString().equalsIgnoreCase(category.getId())) {
			loadContent();
		}
	}

	private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Forwards the selected index to the base class.
			notifyRowSelected(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			openContent((VodContentDto) gridView.getAdapter().getItem(position));
			// Returning true consumes the long press, so it does not also turn into a click.
			return true;
		}
	};


	private View.OnKeyListener onKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only key-down events are handled; key-up events fall through unconsumed.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				keyCode = RemoteKeyMap.translateKey(keyCode);
				switch (keyCode) {

				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_DOWN:
					// Up and down move one full row, e.g. with 4 columns, index 6 goes down to 10
					// or up to 2.
					int nextIndex = keyCode == KeyEvent.KEYCODE_DPAD_UP
							? gridView.getSelectedItemPosition() + (-columns)
							: gridView.getSelectedItemPosition() + columns;
					// Moving above the first row clears the selection and returns false, so the
					// key is not consumed and default handling can move focus out of the grid.
					if (nextIndex < 0) {
						gridView.setSelection(-1);
						return false;
					}
					// Past the last item nothing scrolls, and the key is left to default handling.
					if (nextIndex >= gridView.getCount()) {
						return false;
					}
					// The scroll offset is the grid height divided by the column count, e.g. 600
					// px and 4 columns place the target 150 px from the top; the method still
					// returns false afterwards, so the grid's own handling also runs.
					int cellHeight = gridView.getHeight() / columns;
					gridView.smoothScrollToPositionFromTop(nextIndex, cellHeight, 0);
					break;
				// Key code 2031 is handled the same way as ENTER.
				case 2031:
				case KeyEvent.KEYCODE_ENTER:
					// open content
					int selection = gridView.getSelectedItemPosition();
					// Opens whatever item is currently selected and consumes the event.
					openContent((VodContentDto) gridView.getAdapter().getItem(selection));
					return true;
				default:
					break;
				}
			}
			return false;
		}
	};
}
