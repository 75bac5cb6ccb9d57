package tv.fenlebex.epg.vertical;

import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

/**
 * A PagerAdapter decorator "shifting" the virtual positions by one to
 * make a start (0 position) and end (getRealCount()+1 position) available
 * for representing the last and first fragments in an endless loop.
 */
public class LoopPagerAdapter extends PagerAdapter {

    private PagerAdapter delegate;

    private boolean boundaryCaching;
    /**
     * Keyed by virtual position; holds boundary pages kept back from destruction.
     */
    private SparseArray<CachedPage> cachedPages = new SparseArray<CachedPage>();

    LoopPagerAdapter(PagerAdapter delegate) {
        this.delegate = delegate;
    }

    void setBoundaryCaching(boolean flag) {
        this.boundaryCaching = flag;
    }

    @Override
    public void notifyDataSetChanged() {
        // The cache is replaced before super.notifyDataSetChanged() so that stale boundary pages are not reused
        // afterwards.
        cachedPages = new SparseArray<>();
        super.notifyDataSetChanged();
    }

    int toRealPosition(int position) {
        int realCount = getRealCount();
        if (realCount == 0) return 0;
        // With 3 real pages: virtual 0 gives -1 % 3 = -1, wrapped to 2; virtual 4 gives 0; virtual
        // 2 gives 1. An empty delegate always yields 0.
        int realPosition = (position - 1) % realCount;
        if (realPosition < 0) return realPosition + realCount;
        else return realPosition;
    }

    private int firstPosition() {
        return 1;
    }

    private int lastPosition() {
        // Equals getRealCount(), e.g. 3 for 3 real pages; virtual 0 and getRealCount() + 1 are the
        // boundary copies.
        return firstPosition() + getRealCount() - 1;
    }

    @Override
    public int getCount() {
        // this makes available a last and first fragment as 0 and (count+1)
        // doing this e.g. allows viewPager.setCurrentItem(0) to scroll from last to first
        return delegate.getCount() + 2;
    }

    /**
     * @return the wrapped count of pages
     */
    public int getRealCount() {
        return delegate.getCount();
    }

    public PagerAdapter getDelegate() {
        return this.delegate;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int realPosition = position;
        // Fragment pager delegates receive the virtual position unchanged and apply their own
        // mapping, as ChannelPagerAdapter does via previousIndex.
        if (!(delegate instanceof FragmentPagerAdapter) && !(delegate instanceof FragmentStatePagerAdapter))
            realPosition = toRealPosition(position);
        if (this.boundaryCaching) {
            // A cached page is handed out once and removed, so the same object is never returned
            // twice.
            final CachedPage cachedPage = this.cachedPages.get(position);
            if (cachedPage != null) {
                this.cachedPages.remove(position);
                return cachedPage.page;
            }
        }
        return this.delegate.instantiateItem(container, realPosition);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        int firstPosition = firstPosition();
        int lastPosition = lastPosition();
        int realPosition = position;
        if (!(delegate instanceof FragmentPagerAdapter) && !(delegate instanceof FragmentStatePagerAdapter))
            realPosition = toRealPosition(position);
        // With caching on, the first and last real pages (virtual 1 and getRealCount()) are kept
        // rather than destroyed.
        if (this.boundaryCaching && (position == firstPosition || position == lastPosition)) {
            this.cachedPages.put(position, new CachedPage(container, realPosition, object));
        } else {
            boolean callDestroy = !(object instanceof Fragment);
            // Fragment objects reach the delegate only when they are added; any other object is
            // always passed on.
            if (object instanceof Fragment) {
                Fragment fragment = (Fragment) object;
                if (fragment.isAdded())
                    callDestroy = true;
            }
            if (callDestroy) {
                this.delegate.destroyItem(container, realPosition, object);
            }
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        this.delegate.finishUpdate(container);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return this.delegate.isViewFromObject(view, object);
    }

    @Override
    public void restoreState(Parcelable bundle, ClassLoader classLoader) {
        this.delegate.restoreState(bundle, classLoader);
    }

    @Override
    public Parcelable saveState() {
        return this.delegate.saveState();
    }

    @Override
    public void startUpdate(ViewGroup container) {
        this.delegate.startUpdate(container);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Unlike instantiation, the virtual position is forwarded here without translation.
        this.delegate.setPrimaryItem(container, position, object);
    }

    public int toVirtualPosition(int realPosition) {
        // Real 0 maps to virtual 1, because virtual 0 holds the copy of the last page.
        return realPosition + 1;
    }

    /**
     * Holds a boundary page with its container and real position until it is requested again.
     */
    static class CachedPage {
        public CachedPage(ViewGroup container, int position, Object page) {
            this.container = container;
            this.position = position;
            this.page = page;
        }

        ViewGroup container;
        Object page;
        int position;
    }
}
