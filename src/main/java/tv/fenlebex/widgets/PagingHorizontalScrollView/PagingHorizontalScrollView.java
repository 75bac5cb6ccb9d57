/*
 * Lays out adapter-supplied item views in a row inside an inner LinearLayout, keeps one selected
 * index and scrolls so the selected item sits centred. populate() asks the adapter for one view
 * per position and tags each with an ItemTag holding its index. On the first pre-draw pass, each
 * item gets the width divided by itemsInViewport, and the row is padded so the first and last
 * items can reach the centre. Left/right keys, item clicks and the end of a touch all go through
 * setCurrentItem, which updates the tags, notifies the adapter and scrolls. A down key is handed
 * to the EPG focus listener when one is set.
 */
package tv.fenlebex.widgets.PagingHorizontalScrollView;

import app.remote.keymap.RemoteKeyMap;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class PagingHorizontalScrollView extends HorizontalScrollView implements View.OnTouchListener {
	private LinearLayout content;
	private PagingAdapter adapter = null;
	private LayoutInflater inflater;
	private int itemWidth = 0;
	/**
	 * -1 means nothing is selected; getSelectedItem returns null in that case.
	 */
	private int selectedIndex = -1;
	private RequestEpgFocusListener epgFocusListener;

	private int itemsInViewport = 1; // default 1 to avoid div by 0 exceptions

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Remote key codes are translated first, so remote buttons map onto the standard D-pad
        // codes.
        int keyCode = RemoteKeyMap.translateKey(event.getKeyCode());
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                setCurrentItem(getSelectedItemIndex() + 1, false);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                setCurrentItem(getSelectedItemIndex() - 1, false);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (epgFocusListener != null) {
                    epgFocusListener.requestEpgFocus();
                    // Without a listener the down key is not consumed and falls through to the
                    // superclass.
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public PagingHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PagingHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PagingHorizontalScrollView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setOnTouchListener(this);

		inflater = LayoutInflater.from(getContext());
		content = new LinearLayout(getContext());
		addView(content, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Attaching a pre draw listener to the scroll view, this will allow
		// us to get its width once it is laid out
		getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						// The listener removes itself, so item widths and padding are computed
						// only on the first pre-draw.
						getViewTreeObserver().removeOnPreDrawListener(this);
						int totalWidth = getWidth();
						itemWidth = totalWidth / itemsInViewport;
						
						// The padding centres one item on each side. For example, width 1200 with
						// 3 items per viewport gives itemWidth 400 and padding 600 - 200 = 400, so
						// item 0 can be centred at scrollX 0.
						int balance = totalWidth / 2 - itemWidth / 2;
						content.setPadding(balance, 0, balance, 0);
						
						setWidthToItems();
						
						if(selectedIndex != -1) {
                            scrollToItem(selectedIndex, true, null);
                        }
						// Returning false cancels this draw pass, so the next frame is drawn with
						// the new padding and widths.
						return false;
					}
				});
	}

	public void setAdapter(PagingAdapter adapter) {
		this.adapter = adapter;
		populate();
	}
	
	public void updateItemViews() {
		int childCount = content.getChildCount();
		for (int i = 0; i < childCount; ++i) {
			// Rebinds the existing children in place by passing each one back to the adapter as
			// the reusable view; the adapter must still be set.
			adapter.getView(i, content.getChildAt(i), content, inflater);
		}
	}
	
	public PagingAdapter getAdapter() {
		return adapter;
	}

	public void populate() {
		content.removeAllViews();
		int size = adapter.getCount();
		for (int i = 0; i < size; i++) {
			addItem(i);
		}
		// A stale selection past the new end is clamped to the last item.
		if(selectedIndex >= size) {
            setCurrentItem(size - 1, true);
        } else {
            int current = selectedIndex;
            // Clearing the index first makes setCurrentItem treat the same position as a new
            // selection, so the freshly created view gets tagged, reported to the adapter and
            // scrolled to; it also stops the removed old view from being deselected.
            selectedIndex = -1;
            setCurrentItem(current, true);
        }
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		// Reports the current selection with the new focus state; when nothing is selected, this
		// passes index -1 and a null view.
		adapter.onItemStateChanged(getSelectedItemIndex(), getSelectedItem(), true, gainFocus);
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	public void setWidthToItems() {
		for (int i = 0; i < content.getChildCount(); i++) {
			content.getChildAt(i).setLayoutParams(
					new LinearLayout.LayoutParams(itemWidth,
							ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	private void addItem(final int index) {
		View itemView = adapter.getView(index, null, content, inflater);
		itemView.setTag(new ItemTag(index));
        itemView.setOnClickListener(itemClickListener);
        // Before the first layout itemWidth is still 0, so items keep their own size until
        // setWidthToItems runs in onPreDraw.
        if (itemWidth > 0) {
            content.addView(itemView, new LinearLayout.LayoutParams(itemWidth,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            content.addView(itemView);
        }
	}
		
	
    private final OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            ItemTag tag = (ItemTag) view.getTag();
            setCurrentItem(tag.index, false);
        }
    };

	/**
	 * Sets the listener that is asked to move focus to the EPG when the user
	 * presses down.
	 * @param listener The listener to notify or null to clear listener
	 */
	public void setRequestEpgFocusListener(RequestEpgFocusListener listener) {
		this.epgFocusListener = listener;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Uses the same key mapping as dispatchKeyEvent, for key events that are delivered
		// straight to onKeyDown.
		int translatedKey = RemoteKeyMap.translateKey(keyCode);
		if (translatedKey == KeyEvent.KEYCODE_DPAD_RIGHT) {
			setCurrentItem(getSelectedItemIndex() + 1, false);
			return true;
		} else if (translatedKey == KeyEvent.KEYCODE_DPAD_LEFT) {
			setCurrentItem(getSelectedItemIndex() - 1, false);
			return true;
		} else if (translatedKey == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (epgFocusListener != null) {
				epgFocusListener.requestEpgFocus();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
   
	/**
	 * Sets the current item based on index
	 * 
	 * @param index
	 *            Index starting at 0
	 * @param instantly
	 *            Whether to post a smooth scroll instead of running the scroll animator
	 */
	public void setCurrentItem(final int index, final boolean instantly) {
		// Both bounds checks use the adapter count, so the adapter must be set and must match the
		// children in content.
		if ((index < 0) || (index >= adapter.getCount())) {
			return;
		}

		if (index != selectedIndex) {
			final View oldSelectedView = getSelectedItem();
			if (oldSelectedView != null){
				ItemTag oldSelectedItemTag = (ItemTag) oldSelectedView.getTag();
				oldSelectedItemTag.deselect();
				// The adapter hears about the deselection before the new selection, while
				// getSelectedItemIndex still returns the old index.
				adapter.onItemStateChanged(getSelectedItemIndex(), oldSelectedView, false, false);
			}
			selectedIndex = index;
			
			final View newSelectedView = content.getChildAt(index);
			final ItemTag tag = (ItemTag) newSelectedView.getTag();
			tag.select();				
			// The selection is announced right away, with the view's current focus;
			// onItemScrolledTo follows only after the scroll.
			adapter.onItemStateChanged(index, newSelectedView, true, hasFocus());
			
			scrollToItem(index, instantly, new Runnable() {public void run() {
				adapter.onItemScrolledTo(tag.index, newSelectedView);
			}});
		}  else {
			// Re-selecting the same index only scrolls again and sends the adapter no
			// notifications.
			scrollToItem(index, instantly, null);
		}
	}

	private void scrollToItem(final int selectedIndex, final boolean instantly, final Runnable onDone) {
		if (instantly) {
			// Posting defers the scroll until after pending layout, so child positions are valid,
			// for example right after populate().
			post(new Runnable() {public void run() {
				doScrollToItem(selectedIndex, instantly, onDone);
			}});
		} else {
			doScrollToItem(selectedIndex, instantly, onDone);
		}
	}
	
	private void doScrollToItem(int selectedIndex, boolean instantly, final Runnable onDone) {
		View view = content.getChildAt(selectedIndex);
   		// Centres the item. With padding 400, width 1200 and itemWidth 400, item 1 has left 800,
   		// giving 800 - 600 + 200 = 400.
   		final int destPosX = view.getLeft() - (getWidth() / 2) + (view.getWidth() / 2);
   		
   		if(instantly) {
   			// On this path onDone is never run; only the animator path calls it.
   			smoothScrollTo(destPosX, 0);
   		} else {
   			ObjectAnimator scrollAnimator = ObjectAnimator.ofInt(this, "scrollX", destPosX);
   			scrollAnimator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					// onDone runs only on a normal end, because cancellation leaves
					// onAnimationCancel empty.
					if (onDone != null) {
						onDone.run();
					}
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
   			scrollAnimator.start();
   		}
	}

	/**
	 * Returns the index of the current item
	 * 
	 * @return the Index of the current item.
	 */
	public int getSelectedItemIndex() {
		return selectedIndex;
	}

	/**
	 * Returns the view of the selectedView view
	 * 
	 * @return The View of the selected item
	 */
	public View getSelectedItem() {
		if (selectedIndex != -1) {
			return content.getChildAt(selectedIndex);
		}
		return null;
	}

	public void focusSelectedItem() {
		View selectedView = getSelectedItem();
		if (selectedView != null) {
			ItemTag tag = (ItemTag) selectedView.getTag();
			if (tag != null) {
				tag.select();
			}
			selectedView.requestFocus();
			if (adapter != null) {
				// Unlike setCurrentItem, this reports the item as focused without checking
				// hasFocus(), since focus has just been requested.
				adapter.onItemStateChanged(selectedIndex, selectedView, true, true);
			}
		}	
	}

	@Override
	public boolean onTouch(final View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (content.getChildCount() > 0) {
				// Finds the item under the centre line. For example, scrollX 400, width 1200 and
				// padding 400 give 600, divided by 400 → 1.5, truncated to item 1.
				double currentX = getScrollX() + v.getWidth() / 2
						- content.getPaddingLeft();
				int activeChild = (int) (currentX / itemWidth);
				setCurrentItem(activeChild, false);
			}
			// Every release or cancel is consumed after snapping, so the scroll view's own fling
			// handling is skipped for these events.
			return true;
		}
		return false;
	}
	
	
	
	private class ItemTag {
		public ItemTag(int index) {
			this.index = index;
		}		
		
		public void select() {
			selected = true;
		}
		
		public void deselect() {
			selected = false;
		}

		public final int index;
		/**
		 * Written by select and deselect; the code shown never reads it.
		 */
		private boolean selected;
	}
	
	public interface RequestEpgFocusListener {
        void requestEpgFocus();
    }

	public int getNumberOfItemsInViewport() {
		return itemsInViewport;
	}
	
	/**
	 * itemWidth is derived from this count only in the one-time onPreDraw, so the count has to be
	 * set before the view is first drawn.
	 */
	public void setNumberOfItemsInViewport(int count) {
		itemsInViewport = count;
	}
}
