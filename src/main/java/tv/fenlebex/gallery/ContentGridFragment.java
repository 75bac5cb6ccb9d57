/*
 * Shows a grid of subscriptions that is loaded on a background thread and opens a details dialog
 * for the chosen cell. onCreateView reads the POSITION argument, builds the grid with its key,
 * click, long-click and selection listeners, then calls loadContents. The background task first
 * replaces the shared list of subscribed ids, then builds one of two lists depending on position.
 * onSuccess installs a new GridAdapter, keeps a copy of the list for dialog navigation and hides
 * the spinner. refresh repeats the load, and the details fragment gets this fragment as its
 * listener so it can trigger that refresh.
 */
package tv.fenlebex.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import app.remote.keymap.RemoteKeyMap;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.subscription.impl.SubscriptionManager;
import tv.fenlebex.library.managers.subscription.api.SubscriptionNotFoundException;
import tv.fenlebex.library.managers.subscription.api.model.Subscription;
import tv.fenlebex.library.managers.subscription.api.model.Subscription2;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.messages.CollectionUtils;
import tv.fenlebex.library.messages.Predicate;
import tv.fenlebex.sharedviews.SubscriptionGridItems;
import tv.fenlebex.sharedviews.SubscriptionGridItems.SubscriptionGridHolder;
import tv.fenlebex.utils.AbstractGridViewFragment;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.click.AdapterViewClickSupport;
import tv.fenlebex.utils.click.GridClickListener;
import tv.fasternet.stb.R;

public class ContentGridFragment extends AbstractGridViewFragment implements Refreshable {

	/**
	 * Static, so every instance shares it; it is replaced as a whole by loadSubscribedIds on the
	 * worker thread and read by getView on the UI side, hence volatile. It is assigned before the
	 * task returns, so it is set by the time the adapter created in onSuccess draws cells.
	 */
	private static volatile ArrayList subscribedIds;

	private GridView grid;
	/**
	 * Read from the POSITION argument: 0 selects the all-subscriptions list, any other value
	 * selects the available-plus-purchased list.
	 */
	private int position;
	/**
	 * Gives the order for next/previous navigation in the details dialog; it stays null until the
	 * first load succeeds, and showDetailDialog then passes no navigator.
	 */
	private List<Subscription2> contents;
	private ProgressBar loadingSpinner;


	/**
	 * Cells are created by SubscriptionGridItems, which keeps a SubscriptionGridHolder in each
	 * view's tag; click and key handlers read that tag to find the shown subscription.
	 */
	public class GridAdapter extends BaseAdapter {

		private final int numColumns;
		private final int itemWidth;

		public GridAdapter(Context context, List<Subscription2> items, int width, int numColumns) {
			this.context = context;
			itemWidth = width;
			this.items = items;
			this.numColumns = numColumns;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so ids do not stay stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// A new cell is created only when there is no recycled view. A reused cell keeps its
			// old holder, so every field below is reset on each bind; activeText is set in both
			// branches for that reason.
			if (v == null) {
				v = SubscriptionGridItems.createView(context, parent, itemWidth, numColumns);
			}
			final SubscriptionGridHolder holder = (SubscriptionGridHolder) v.getTag();
			Subscription2 subscription = items.get(position);

			holder.subscription = subscription;
			holder.title.setText(subscription.getTitle());

			// Compares the subscription id against ids from getSubscriptionInfoList; a match shows
			// the active marker.
			if (subscribedIds.contains(subscription.getId())) {
				holder.activeText.setVisibility(View.VISIBLE);
			} else {
				holder.activeText.setVisibility(View.INVISIBLE);
			}

			// The poster loads asynchronously, and the callback sets it on the image view it
			// receives.
			subscription.loadPoster(holder.image.getImageView(), new ImageCallback() {
				@Override
				public void onLoaded(BitmapDrawable drawable, ImageView imageView) {
					imageView.setImageDrawable(drawable);
				}
			});
			return v;
		}

		private Context context;
		private List<Subscription2> items;
	}

	/**
	 * Handles key-down only, after mapping remote codes. Up and down move one row, which is
	 * columns positions. For example, with 4 columns at position 6, up targets 2 and down targets
	 * 10, and the scroll happens only if the target is inside the grid. Returning false leaves the
	 * grid free to move its own selection.
	 */
	private View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int inputKeyCode, KeyEvent event) {

			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				int keyCode = RemoteKeyMap.translateKey(inputKeyCode);

				if ((keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
					int delta = keyCode == KeyEvent.KEYCODE_DPAD_UP ? -columns : columns;
					int newPos = grid.getSelectedItemPosition() + delta;

					if (newPos >= 0 && newPos < grid.getCount()) {
						// The scroll offset from the top is the grid height divided by the column
						// count; for example, a grid 800 px high with 4 columns gives 200 px.
						int offset = grid.getHeight() / columns;

						grid.smoothScrollToPositionFromTop(newPos, offset, 0);
					}
				} else if (keyCode == 2031) { // remote key that opens the details dialog
					// getSelectedView returns null when no cell is selected, so the dialog is
					// opened only for a real selection.
					View selectedChild = grid.getSelectedView();

					if (selectedChild != null) {
						SubscriptionGridHolder gridHolder = (SubscriptionGridHolder) selectedChild.getTag();

						if (gridHolder.subscription != null) {
							showDetailDialog(gridHolder.subscription, contents, getActivity());
						}
					}
				}
			}

			return false;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// Uses 5 columns on unsupported builds or phones and 4 otherwise. The value is set before
		// setNumColumns and loadContents because the key listener and the adapter both read it.
		columns = (DeviceUtils.isUnsupportedBuild() || DeviceUtils.isPhone()) ? 5 : 4;

		Bundle bundle = getArguments();

		// getArguments must not be null here, because getInt is called on it directly; a missing
		// key falls back to 0, the all-subscriptions list.
		position = bundle.getInt("POSITION", 0);

		View v = inflater.inflate(R.layout.fragment_grid, container, false);

		grid = v.findViewById(R.id.rtl_gridView);
		grid.setNumColumns(columns);
		grid.setOnKeyListener(keyListener);
		grid.setOnItemLongClickListener(longClickListener);
		grid.setOnItemSelectedListener(selectionListener);
		loadingSpinner = v.findViewById(R.id.rtl_gridView_loading_spinner);
		// The spinner stays visible until onSuccess hides it.
		loadingSpinner.setVisibility(View.VISIBLE);
		// A single click opens the details dialog, and a double click does nothing.
		AdapterViewClickSupport.attach(grid, new GridClickListener() {
			@Override
			public void onItemClick(View v, int position) {
				SubscriptionGridHolder gridHolder = (SubscriptionGridHolder) v.getTag();

				if (gridHolder.subscription != null) {
					showDetailDialog(gridHolder.subscription, contents, getActivity());
				}
			}

			@Override
			public void onDoubleClick(View v, int position) {
			}
		});

		loadContents();

		return v;
	}

	private void loadContents() {

		new BackgroundTask<>(new Task<List<Subscription2>>() {
			@Override
			public List<Subscription2> run() throws Exception {
				// The id list is loaded first, so the active markers match the list that is
				// returned; any exception it throws leaves run without a result.
				loadSubscribedIds();

				if (position == 0) { // all subscriptions
					List<Subscription2> allSubscriptions = SubscriptionManager.getInstance().getAllSubscriptions();
					Subscription2 currentBasic = null;
					// When there is no current subscription, current stays null and the filter
					// keeps only non-private entries.
					try {
						currentBasic = SubscriptionManager.getInstance().getCurrentSubscription();
					} catch (SubscriptionNotFoundException e) {
						// a subscriber without a basic subscription sees the public ones
					}
					final Subscription2 current = currentBasic;

					return CollectionUtils.filter(allSubscriptions, new Predicate<Subscription2>() {
						@Override
						public boolean apply(Subscription2 subscription) {
							// Keeps public subscriptions, plus a private one only if its id equals
							// the current subscription's id when case is ignored; for example, a
							// private "GOLD" stays if the current id is "gold".
							return !subscription.isPrivate() || (current != null && subscription.getId().equalsIgnoreCase(current.getId()));
						}
					});
				} else {
					// Any non-zero position builds available entries that are not yet purchased,
					// followed by the purchased entries that are not private.
					List<Subscription2> purchased = SubscriptionManager.getInstance().getPurchasedSubscriptions();

					List<Subscription2> available = SubscriptionManager.getInstance().getAvailableSubscriptions();
					List<Subscription2> visiblePurchased = CollectionUtils.filter(purchased, new Predicate<Subscription2>() {
						@Override
						public boolean apply(Subscription2 subscription) {
							return !subscription.isPrivate();
						}
					});
					ArrayList<Subscription2> filteredList = new ArrayList<>();

					// A null or empty available list yields just the visible purchased entries.
					if (available != null && available.size() > 0) {
						for (int i = 0; i < available.size(); i++) {
							Subscription2 next = available.get(i);

							// Skips available entries already in visiblePurchased, as judged by
							// CollectionUtils.contains, so those entries appear once, at the end.
							// For example, available [A,B,C] and purchased [B, private P] give
							// [A,C,B].
							if (!CollectionUtils.contains(visiblePurchased, next)) {
								filteredList.add(next);
							}
						}
					}

					filteredList.addAll(visiblePurchased);

					return filteredList;
				}
			}
		},
			new RestCallback<List<Subscription2>>() {
				@Override
				public void onSuccess(List<Subscription2> result) {
					// The grid width is read when the load finishes, after layout, and is used as
					// the size base for the cells.
					GridAdapter gridAdapter = new GridAdapter(getActivity(), result, grid.getWidth(), columns);
					grid.setAdapter(gridAdapter);
					// A new copy is made, so navigation does not depend on the list instance the
					// adapter holds.
					contents = new ArrayList<>();
					contents.addAll(result);
					loadingSpinner.setVisibility(View.GONE);
				}
			}

		).execute();
	}

	AdapterView.OnItemSelectedListener selectionListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			notifyRowSelected(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * A long press opens the same dialog, and returning true consumes the event.
	 */
	AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			SubscriptionGridHolder gridHolder = (SubscriptionGridHolder) view.getTag();

			if (gridHolder.subscription != null) {
				showDetailDialog(gridHolder.subscription, contents, getActivity());
			}
			return true;
		}
	};

	/**
	 * Builds a fresh list and publishes it in a single assignment, so readers never see a partly
	 * filled list. A REST failure or a missing user makes the whole load fail.
	 */
	private void loadSubscribedIds() throws RestApiException, NoUserLoggedInException {
		ArrayList ids = new ArrayList();
		List<Subscription> subscriptions = SubscriptionManager.getInstance().getSubscriptionInfoList();

		for (Subscription subscription : subscriptions) {
			ids.add(subscription.getId());
		}
		subscribedIds = ids;
	}

	/**
	 * Starts a new load and redraws the current cells at once; the new adapter replaces the old
	 * one only when the load succeeds.
	 */
	@Override
	public void refresh() {
		loadContents();

		grid.invalidateViews();
	}

	private void showDetailDialog(Subscription2 subscription, final List<? extends Subscription2> adjacentSubscriptions, Activity parentActivity) {

		SubscriptionDetailsFragment.SubscriptionNavigator navigator = null;

		if (adjacentSubscriptions != null) {
			// The index sits in a one-element array so the anonymous navigator can update it
			// across calls. If the subscription is not in the list, indexOf gives -1: next then
			// gives 0, and previous gives -2, which wraps to the last entry.
			final int[] index = { adjacentSubscriptions.indexOf(subscription) };

			navigator = new SubscriptionDetailsFragment.SubscriptionNavigator() {
				@Override
				public Subscription2 getAdjacentSubscription(boolean next) {
					// Wraps at both ends; with 3 entries, next from index 2 goes to 0 and previous
					// from index 0 goes to 2.
					int value = index[0] + (next ? 1 : -1);

					if (value >= adjacentSubscriptions.size()) {
						value = 0;
					}

					if (value < 0) {
						value = adjacentSubscriptions.size() - 1;
					}

					index[0] = value;
					return adjacentSubscriptions.get(value);
				}
			};
		}

		// newInstance may return null, and then nothing is shown. Passing this as the listener
		// lets the details fragment call refresh.
		SubscriptionDetailsFragment detailsFragment = SubscriptionDetailsFragment.newInstance(subscription, navigator);

		if (detailsFragment != null) {
			detailsFragment.showIn(parentActivity);
			detailsFragment.setListener(this);
		}

	}

	@Override
	protected void onParentalLockChanged() {

	}
}
