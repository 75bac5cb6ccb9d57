/*
 * Lets a viewer pick a stored user profile from a vertical pager and log in with its PIN or
 * authorize it. Creating the view starts LoginController.loadUsers, and the results arrive in
 * onUsersLoaded, which sorts them by name and builds the pager; selectLastUser then moves to the
 * profile UserManager reports as current. Submitting a PIN goes to LoginController.updateUser when
 * online; otherwise it is compared against the stored PIN, or retryPinSubmit polls the network
 * once a second. Outcomes return through onLoggedIn or onLoginFailure, and success is reported to
 * the host activity through OnUserSelectListener.
 */
package tv.fenlebex.login;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import app.login.LoginController;
import app.remote.keymap.RemoteKeyMap;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tv.fenlebex.dialogs.ErrorDialogFragment;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.user.api.UserDisconnectedFromDeviceException;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedButton;
import tv.fenlebex.utils.ThemeHelpers.ThemmedEditText;
import tv.fenlebex.utils.ViewFadeUtils;
import tv.fenlebex.utils.network.NetworkChecker;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.widgets.VerticalViewPager.PagerContainer;
import tv.fenlebex.widgets.VerticalViewPager.VerticalViewPager;
import tv.fasternet.stb.R;

/**
 * Acts as the LoginController callback for both user loading and login, and as the listener of the
 * PIN error dialog, so closing that dialog clears the current page's PIN field.
 */
public class UserSelectFragment extends AbstractFragment implements
		LoginController.LoginCallback, ErrorDialogFragment.Listener {

	private static final String TAG = UserSelectFragment.class.getSimpleName();

	public static Fragment newInstance() {
		return new UserSelectFragment();
	}

	/**
	 * The spinner is toggled by ViewFadeUtils.toggleFade, not set, so each call that starts work
	 * must be paired with exactly one toggle when that work ends, or it stays in the wrong state.
	 */
	private View loadingSpinner;

	/**
	 * Read from config_shortAnimTime and used for every spinner fade.
	 */
	private int animDuration;

	private PagerContainer pagerContainer;

	private VerticalViewPager viewPager;

	private PagerAdapter pagerAdapter;

	/**
	 * Overwritten by each instantiated page and again by submitPin; onLoggedIn disables whichever
	 * field it refers to last.
	 */
	private ThemmedEditText pinInput;

	/**
	 * The host activity, cast in onAttach; onLoggedIn and the authorize button call it without a
	 * null check.
	 */
	private OnUserSelectListener listener;

	/**
	 * Holds only the latest retry timer, so that onPause and a new retry can cancel a pending
	 * check.
	 */
	private Timer timer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);

		// Fails fast with a clear message when the host activity doesn't implement
		// OnUserSelectListener, rather than failing later at the first listener call.
		try {
			listener = (OnUserSelectListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement OnUserSelectListener");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
							 final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_user_select,
				container, false);

		loadingSpinner = view.findViewById(R.id.loading_spinner);

		animDuration = getResources().getInteger(
				android.R.integer.config_shortAnimTime);

		pagerContainer = (PagerContainer) view
				.findViewById(R.id.pager_container);

		// The second stop is 0, fully transparent, so with RIGHT_LEFT the translucent theme color
		// at the right fades out toward the left.
		int[] colors = {
				ThemeHelper.resolveColor("color-background-transparent-light"),
				0
		};

		GradientDrawable gd = new GradientDrawable(
				GradientDrawable.Orientation.RIGHT_LEFT, colors);

		ThemeHelper.setBackground(view.findViewById(R.id.bg_gradient), gd);

		final GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(ThemeHelper.resolveColor("color-background-transparent-light"));
		// setCornerRadii takes x,y pairs for top-left, top-right, bottom-right and bottom-left, so
		// RTL rounds the two right corners (entries 2 to 5) and LTR rounds the two left corners
		// (entries 0, 1, 6, 7).
		if (DeviceUtils.isRtl()) {
			drawable.setCornerRadii(
					new float[]{0, 0, getResources().getDimensionPixelSize(R.dimen.login_listitem_bg_corner_radius),
							getResources().getDimensionPixelSize(R.dimen.login_listitem_bg_corner_radius),
							getResources().getDimensionPixelSize(R.dimen.login_listitem_bg_corner_radius),
							getResources().getDimensionPixelSize(R.dimen.login_listitem_bg_corner_radius), 0, 0});
		} else {
			drawable.setCornerRadii(
					new float[]{getResources().getDimensionPixelSize(R.dimen.login_listitem_bg_corner_radius),
							getResources().getDimensionPixelSize(R.dimen.login_listitem_bg_corner_radius), 0, 0, 0, 0,
							getResources().getDimensionPixelSize(R.dimen.login_listitem_bg_corner_radius),
							getResources().getDimensionPixelSize(R.dimen.login_listitem_bg_corner_radius)});
		}

		ThemeHelper.setBackground(view.findViewById(R.id.user_select_background), drawable);

		// Starts loading before the view is returned; the pager is built later, in onUsersLoaded.
		loadUsers();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume; before the pager exists, the delayed task finds viewPager null and
		// stops.
		selectLastUser();
	}

	private void selectLastUser() {
		// This runs on the main thread after 300 ms and walks viewPager's children. It does nothing
		// until showUserPager has set viewPager.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					// The profile lookup runs through BackgroundTask, and its result reaches
					// onSuccess as an untyped Object that is cast back to UserProfile.
					new BackgroundTask<>(new Task<UserProfile>() {
						@Override
						public UserProfile run() {
							return UserManager.getInstance().getCurrentProfile();
						}
					}, new RestCallback() {
						@Override
						public void onSuccess(Object checkedObject) {
							UserProfile currentUser = (UserProfile) checkedObject;

							if (viewPager == null) {
								return;
							}
							for (int i = 0; i < viewPager.getChildCount(); i++) {
								View child = viewPager.getChildAt(i);
								// Each page stores its profile id as the tag of its name view (see
								// instantiateItem), and the cast unboxes that Long for the
								// comparison.
								long tag = (long) child.findViewById(
										R.id.user_name)
										.getTag();
								// A null current profile is logged once per child page and selects
								// nothing.
								if (currentUser == null) {
									Logger.error(TAG,
											"lastLoggedInUser is null");
								} else if (tag == currentUser.getProfileId()) {
									viewPager
											.setCurrentItem(i);
									((ThemmedEditText) child
											.findViewById(R.id.pin_input))
											.requestFocus();
									return;
								}
							}
						}
					}).execute();
				} catch (Exception e) {
					Logger.error(TAG, e);
				}
			}
		}, 300);
	}

	/**
	 * Builds the pager over the sorted list, then asks selectLastUser to jump to the current
	 * profile. From then on, the page listener shows the PIN field or the authorize button only on
	 * the selected page.
	 */
	private void showUserPager(final List<UserProfile> users) {
		viewPager = pagerContainer.getViewPager();

		pagerAdapter = new UserPagerAdapter(requireActivity(), users);

		// Unselected pages fade to 60% opacity, and fillAfter keeps them there until they are
		// selected again and fade back to full over 400 ms.
		final AlphaAnimation alphaFadeOut = new AlphaAnimation(1.0f, 0.6f);
		int duration = 400;
		alphaFadeOut.setDuration(duration);
		alphaFadeOut.setFillAfter(true);

		final AlphaAnimation alphaFadeIn = new AlphaAnimation(0.6f, 1.0f);
		alphaFadeIn.setDuration(duration);
		alphaFadeIn.setFillAfter(true);

		viewPager.setAdapter(pagerAdapter);
		// Keeping every page alive as a child lets getChildAt(i) reach all profiles; the loops
		// here, in selectLastUser and in onResult index children this way.
		viewPager.setOffscreenPageLimit(pagerAdapter.getCount());

		selectLastUser();

		viewPager
				.setOnChangeListener(new VerticalViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {

						for (int i = 0; i < pagerAdapter.getCount(); i++) {
							View child = viewPager.getChildAt(i);

							if (child != null) {
								if (position == i) {
									child.startAnimation(alphaFadeIn);
									child.findViewById(
											R.id.pin_input_layout)
											.setVisibility(View.VISIBLE);
									// Profiles with a consumer id log in with a PIN; the others
									// hide the PIN field and show the authorize button, which
									// reports the choice to the listener.
									if (users.get(position).hasConsumerId()) {
										child.findViewById(
												R.id.pin_input)
												.setVisibility(
														View.VISIBLE);
										child.findViewById(
												R.id.auth_button)
												.setVisibility(
														View.GONE);
									} else {
										child.findViewById(
												R.id.pin_input)
												.setVisibility(
														View.GONE);
										child.findViewById(
												R.id.auth_button)
												.setVisibility(
														View.VISIBLE);
										// the remote's OK then authorizes the chosen profile
										child.findViewById(
												R.id.auth_button)
												.requestFocus();
									}
								} else {
									child.startAnimation(alphaFadeOut);
									child.findViewById(
											R.id.pin_input_layout)
											.setVisibility(View.INVISIBLE);
								}
							}
						}
					}
				});

		viewPager.setClipChildren(false);
	}

	/**
	 * Shows the spinner and records the submitted field for onLoggedIn. The spinner is hidden
	 * again by onLoggedIn or onLoginFailure, or by the final failed retry check.
	 */
	private void submitPin(final TextView textView,
			final UserProfile user) {
		ViewFadeUtils.toggleFade(loadingSpinner, animDuration);
		pinInput = (ThemmedEditText) textView;

		// The PIN is trimmed only on the online path; the offline comparison with getLoginPin uses
		// the raw text, so "1234 " does not match "1234".
		if (getContext() != null && NetworkChecker.isOnline(getContext())) {
			LoginController.updateUser(user, textView.getText().toString().trim(),
					UserSelectFragment.this);
		} else {
			if (textView.getText().toString().equals(user.getLoginPin())) {
				// Offline with a matching PIN, the profile goes to LoginController.removeUser with
				// this fragment as the callback.
				LoginController.removeUser(user, this);
			} else {
				retryPinSubmit(textView, user, 0);
			}
		}
	}

	/**
	 * Update user with specified PIN.
	 *
	 * @param retryCount number of retry before returning "no network connection" error.
	 */
	private void retryPinSubmit(final TextView textView, final UserProfile user, final int retryCount) {
		// retryCount counts the checks already made. Starting at 0, the error appears after the
		// fifth failed check, about 5 s after submit. Each call cancels and replaces timer, so
		// onPause() cancels the pending one.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (getContext() != null && NetworkChecker.isOnline(getContext())) {
					LoginController.updateUser(user, textView.getText().toString().trim(),
							UserSelectFragment.this);
				} else {
					if (retryCount < 4) {
						retryPinSubmit(textView, user, retryCount + 1);
					} else {
						// TimerTask runs on the timer's own thread, so hiding the spinner and
						// showing the dialog are posted to the main looper.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								// Hide progress indicator
								ViewFadeUtils.toggleFade(loadingSpinner, animDuration);
								// Display "no network connection" error
								ErrorDialogFragment.newInstance(LocalizationManager.getInstance().get(TextKey.BEETV_NO_NETWORK_CONNECTION, String.class), -1)
										.show(getFragmentManager(), ErrorDialogFragment.class.toString());
							}
						});
					}
				}
			}
		}, 1000);
	}

	/**
	 * Shows the spinner; LoginController answers through onUsersLoaded or onUsersFailure, each of
	 * which toggles it back.
	 */
	private void loadUsers() {
		ViewFadeUtils.toggleFade(loadingSpinner, animDuration);

		LoginController.loadUsers(UserSelectFragment.this);
	}

	@Override
	public void onLoggedIn() {
		//Make the Edit Text unfocusable and disable input
		if (pinInput != null) {
			// pinInput refers to the input last submitted.
			pinInput.setFocusable(false);
			pinInput.setSelected(false);
			pinInput.setClickable(false);
		}

		//Hide the keyboard
		InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the decor view's window token, so the keyboard is hidden whichever field held
		// focus.
		imm.hideSoftInputFromWindow(requireActivity().getWindow().getDecorView().getRootView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		ViewFadeUtils.toggleFade(loadingSpinner, animDuration);

		// Handing off to the host comes last, after input is disabled and the spinner is hidden.
		listener.onLoginSucceeded();
	}

	@Override
	public void onLoginFailure(Throwable t) {
		if (t != null) {
			Logger.debug(TAG, t.toString());
		}

		ViewFadeUtils.toggleFade(loadingSpinner, animDuration);
		boolean okMode = false;
		// Every failure defaults to the PIN-validation message; only
		// UserDisconnectedFromDeviceException switches to the token message and reloads the list.
		TextKey textKey = TextKey.BEETV_PIN_VALIDATION_FAILED;
		if (t instanceof UserDisconnectedFromDeviceException) {
			okMode = true;
			textKey = TextKey.BEETV_USER_TOKEN_NOT_VALID_ANYMORE;
		}

		ErrorDialogFragment errorDialogFragment = (ErrorDialogFragment) ErrorDialogFragment.newInstance(LocalizationManager.getInstance().get(textKey, String.class), -1);
		// Registering this fragment routes the dialog's result to onResult, which clears the PIN
		// field of the current page.
		errorDialogFragment.setListener(this);
		errorDialogFragment.show(getFragmentManager(), ErrorDialogFragment.class.toString());

		if (okMode) {
			// The reload toggles the spinner on again, paired with the toggle in onUsersLoaded or
			// onUsersFailure.
			loadUsers();
		}
	}

	@Override
	public void onUsersLoaded(final List<UserProfile> users) {
		// Sorts the caller's list in place with case-sensitive String.compareTo, so "Bob" comes
		// before "anna" because uppercase letters have lower code points.
		Collections.sort(users, new Comparator() {
			@Override
			public int compare(Object obj1, Object obj2) {
				return compareUsers((UserProfile)obj1, (UserProfile)obj2);
			}

			public int compareUsers(UserProfile user1, UserProfile user2) {
				return user1.getName().compareTo(user2.getName());
			}
		});
		// Hides the spinner shown by loadUsers before building the pager.
		ViewFadeUtils.toggleFade(loadingSpinner, animDuration);
		showUserPager(users);
	}

	@Override
	public void onUsersFailure(Throwable e) {
		ViewFadeUtils.toggleFade(loadingSpinner, animDuration);
		// The error dialog's retry action comes back through onRetry.
		ErrorDialogFragment.newInstance(LocalizationManager.getInstance().get(TextKey.BEETV_LOGIN_ERROR, String.class), 2)
				.show(getFragmentManager(), ErrorDialogFragment.class.toString());
	}

	@Override
	public void onResult(androidx.fragment.app.DialogFragment dialog, int result) {
		// Clear the PIN input of the current page
		if (viewPager.getCurrentItem() >= 0) {
			// Assumes the child at the current item's index is that page, which relies on the
			// offscreen limit set in showUserPager.
			View child = viewPager.getChildAt(viewPager.getCurrentItem());
			if (child != null) {
				ThemmedEditText pinField = child.findViewById(R.id.pin_input);
				if (pinField != null) {
					pinField.setText("");
				}
			}
		}
	}

	@Override
	public void onRetry(androidx.fragment.app.DialogFragment dialog) {
		// Reloads from scratch, showing the spinner again until the next load callback.
		loadUsers();
	}

	@Override
	public void onPause() {
		// Stops a pending network check so that it cannot call updateUser or show a dialog after
		// the fragment pauses.
		if (timer != null) {
			timer.cancel();
		}

		super.onPause();
	}

	/**
	 * Inflates one page per profile and wires its PIN submit, authorize and tap handlers. Position
	 * maps straight to the index in the sorted list passed in.
	 */
	private class UserPagerAdapter extends PagerAdapter {

		private final List<UserProfile> users;

		private final LayoutInflater inflater;

		public UserPagerAdapter(final Context context,
				final List<UserProfile> users) {
			this.users = users;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public Object instantiateItem(final ViewGroup container,
				final int position) {
			// Inflate the user item layout for the given position
			final View view = inflater.inflate(
					R.layout.login_listitem_user_layout, container, false);

			final CircleImageView avatar = (CircleImageView) view
					.findViewById(R.id.avatar);
			// When the avatar fails to load, it is hidden with INVISIBLE, so the page layout keeps
			// its space.
			users.get(position).loadAvatar(avatar, new ImageCallback() {

				@Override
				public void onLoaded(final BitmapDrawable drawable,
						final ImageView view) {
					view.setImageDrawable(drawable);
					view.setVisibility(View.VISIBLE);
				}

				@Override
				public void onError(Throwable t) {
					avatar.setVisibility(View.INVISIBLE);
				}
			});

			final TextView userName = (TextView) view
					.findViewById(R.id.user_name);
			// selectLastUser finds the current profile's page through this tag.
			userName.setTag(users.get(position).getProfileId());
			userName.setText(users.get(position).getName());

			// Every instantiated page overwrites this field; submitPin later points it at the
			// submitted input.
			pinInput = view.findViewById(R.id.pin_input);

			pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView inputTextView, int actionId, KeyEvent event) {
					// The keyboard's Done action submits even an empty PIN, unlike the remote's
					// Enter key below.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						submitPin(inputTextView, users.get(position));
						return true;
					}
					return false;
				}
			});

			pinInput.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Remote keys are translated first, so any key RemoteKeyMap maps to Enter
					// submits, but only when the field is not empty.
					if (RemoteKeyMap.translateKey(keyCode) == KeyEvent.KEYCODE_ENTER
							&& !((ThemmedEditText) v).getText().toString().isEmpty()) {
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							submitPin((TextView) v, users.get(position));
						}
						// Both the down and up events are consumed so that Enter does nothing
						// else, while submitPin runs only once, on the down event.
						return true;
					}
					return false;
				}
			});

			pinInput.requestFocus();

			ThemmedButton authButton = view.findViewById(R.id.auth_button);
			authButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reports the profile id to the host instead of logging in here; this button
					// is shown only for profiles without a consumer id.
					listener.onUserChosen(users.get(position).getProfileId());
				}
			});

			ThemeHelper.applyTheme(pinInput,
					ThemeConfig.create().setHintFromKey(TextKey.BEETV_ENTER_PIN)
							.setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_m));
			ThemeHelper.applyTheme(authButton,
					ThemeConfig.create().setTextFromKey(TextKey.BEETV_AUTHORIZE)
							.setTextColorKey("color-text-highlighted").setTextSizeResId(R.dimen.font_size_xl));

			ThemeHelper.applyThemeToChild(view, R.id.separator, ThemeConfig.create()
					.setBackgroundColorKey("color-text"));
			ThemeHelper.applyThemeToChild(view, R.id.user_name, ThemeConfig.create()
					.setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_m));

			container.addView(view);

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Tapping a page selects it by finding that view's index among the pager's
					// children.
					for (int i = 0; i < viewPager.getChildCount(); i++) {
						if (viewPager.getChildAt(i) == view) {
							viewPager.setCurrentItem(i);
						}
					}
				}
			});
			return view;
		}

		@Override
		public void destroyItem(final ViewGroup container,
				final int position, final Object object) {
			// instantiateItem returns the page view itself, so the object is the view to remove.
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public boolean isViewFromObject(final View view,
				final Object obj) {
			// Identity works because the key object for each page is the page's own view.
			return view == obj;
		}
	}

	/**
	 * Implemented by the host activity; onUserChosen receives the id of a profile authorized
	 * without a PIN, and onLoginSucceeded fires after onLoggedIn.
	 */
	public interface OnUserSelectListener {
		void onUserChosen(final Long userProfileId);
		void onLoginSucceeded();
	}
}
