/*
 * Shows the EPG channel list in pages of three channels. On touch builds the pages live in a
 * LoopViewPager whose ChannelPagerAdapter creates one VerticalEpgPageFragment per page, so arrow
 * clicks wrap around. Where DeviceUtils.isUnsupportedBuild() is true, a single page fragment sits
 * in the container and is told which page to show. Channel lookups run in background tasks and
 * pick the page holding the channel; otherwise they fall back to onResume, which rebuilds from the
 * first page. Between onShow and onHide it listens for reminder and recording events and refreshes
 * program state once a minute.
 */
package tv.fenlebex.epg.vertical;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.Date;
import java.util.List;

import tv.fenlebex.epg.EpgComponent;
import tv.fenlebex.epg.EpgFragment;
import tv.fenlebex.epg.layouts.vertical.VerticalProgramItem;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannelCategory;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

public class VerticalEpgFragment extends EpgComponent {

    private EpgFragment epgFragment;

    private ChannelPagerAdapter pagerAdapter;

    private LoopViewPager viewPager;

    private final FragmentManager fragmentManager;

    /**
     * Reminder and recording changes that make eventListener reload the markers on program items.
     */
    private ManagerEvent[] eventTypes = new ManagerEvent[]{
            ManagerEvent.REMINDER_ADDED,
            ManagerEvent.REMINDER_REMOVED,
            ManagerEvent.RECORDING_STARTED,
            ManagerEvent.RECORDING_DELETED
    };

    /**
     * Cleared by the first handleFirstFocus call; onPause sets it again, so the next first focus
     * again goes to the playing channel.
     */
    boolean initialFocus = true;

    private View.OnClickListener arrowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null && tag instanceof String) {
                String tagString = (String) tag;
                // getCurrentPage is null without a view pager, so the arrows do nothing on builds
                // using the single page fragment.
                Integer currentPage = getCurrentPage();
                if (currentPage != null) {
                    if (tagString.equals("LEFT_IMAGE_TAG")) {
                        int newPageIndex = previousPage(currentPage);
                        // Animates only when the move goes the expected way, so a wrap jumps: with
                        // 4 pages, left from page 0 gives 3, and since 3 is not below 0 there is
                        // no scroll.
                        setPage(newPageIndex, newPageIndex < currentPage);
                    } else if (tagString.equals("RIGHT_IMAGE_TAG")) {
                        int newPageIndex = nextPage(currentPage);
                        setPage(newPageIndex, newPageIndex > currentPage);
                    }
                }
            }
        }
    };

    public UserChannelCategory getSelectedCategory() {
        return epgFragment.getSelectedCategory();
    }

    public VerticalEpgFragment(EpgFragment epgHost, FragmentManager fragmentManager) {
        super(epgHost);
        this.epgFragment = epgHost;
        this.fragmentManager = fragmentManager;
        // Main-thread handler that drives the one-minute loop of refreshTask.
        this.handler = new Handler(Looper.getMainLooper());
        VerticalProgramItem.loadStaticResources(epgHost.getActivity());
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {

        View view = inflater.inflate(R.layout.fragment_vertical_epg, container, false);

        // The single page fragment is added under its class name as tag; refresh, showChannelList,
        // onResume and handleFirstFocus find it by that tag.
        if (DeviceUtils.isUnsupportedBuild()) {
            VerticalEpgPageFragment verticalEpgPageFragment = new VerticalEpgPageFragment();
            verticalEpgPageFragment.setEpgManager(this);

            fragmentManager.beginTransaction().replace(R.id.vertical_epg_container, verticalEpgPageFragment, VerticalEpgPageFragment.class.getName()).commit();
        }else {
            FrameLayout verticalEpgContainer = view.findViewById(R.id.vertical_epg_container);
            inflater.inflate(R.layout.layout_vertical_epg_touch, verticalEpgContainer);
            // viewPager is only assigned here, so it stays null on unsupported builds.
            viewPager = verticalEpgContainer.findViewById(R.id.epg_view_pager);
        }


        // In right-to-left layouts the two arrow views swap roles, so the tag and the direction
        // follow reading order; the image comes from ThemeHelper.selectIfRtl.
        View leftArrow = DeviceUtils.isRtl() ? view.findViewById(R.id.channel_right_image) : view.findViewById(R.id.channel_left_image);
        leftArrow.setVisibility(View.VISIBLE);
        leftArrow.setTag("LEFT_IMAGE_TAG");
        leftArrow.setOnClickListener(arrowClickListener);
        ThemeHelper.applyTheme(leftArrow, ThemeConfig.create().setImageResId(
                ThemeHelper.selectIfRtl(
                        R.drawable.epg_channel_left,
                        R.drawable.epg_channel_right)));

        View rightArrow = DeviceUtils.isRtl() ? view.findViewById(R.id.channel_left_image) : view.findViewById(R.id.channel_right_image);
        rightArrow.setVisibility(View.VISIBLE);
        rightArrow.setTag("RIGHT_IMAGE_TAG");
        rightArrow.setOnClickListener(arrowClickListener);
        ThemeHelper.applyTheme(rightArrow, ThemeConfig.create().setImageResId(
                ThemeHelper.selectIfRtl(
                        R.drawable.epg_channel_right,
                        R.drawable.epg_channel_left)));

        return view;
    }


    @Override
    public void refresh() {
        // Does nothing unless a page fragment is registered under its class-name tag.
        if (fragmentManager == null) return;
        VerticalEpgPageFragment verticalEpgPageFragment = (VerticalEpgPageFragment) fragmentManager.findFragmentByTag(VerticalEpgPageFragment.class.getName());
        if (verticalEpgPageFragment == null) return;
        verticalEpgPageFragment.requestFocusOnPlayingChannel(0);
    }

    public Integer getCurrentPage() {
        if (viewPager != null)
            return viewPager.getCurrentItem();
        return null;
    }

    public void setPage(int newPage, boolean smoothScroll) {
        if (viewPager != null) {
            viewPager.setCurrentItem(newPage, smoothScroll);
        }
    }

    @Override
    public void setPosition(final int channelNumber) {
        // The channel is fetched by number in a BackgroundTask; a null result leaves the list as
        // it was.
        new BackgroundTask<UserChannel>(new Task<UserChannel>() {
            @Override
            public UserChannel run() throws Exception {
                return loadChannel();
            }

            public UserChannel loadChannel() throws Exception {
                return ChannelManagerImpl.getInstance().getChannel(channelNumber);
            }
        }, new RestCallback<UserChannel>() {
            @Override
            public void onSuccess(UserChannel channel) {
                handleChannel(channel);
            }

            public void handleChannel(UserChannel channel) {
                if (channel != null) showChannelList(channel);
            }
        }).execute();
    }

    @Override
    public void setVisible(boolean show) {
        // With no channels there is nothing to page, so the list is rebuilt through onResume
        // instead.
        if (epgFragment.getChannels() == null || epgFragment.getChannels().isEmpty()) {
            onResume();
            return;
        }
        if (show) {
            // Loads the playing channel in a BackgroundTask; showChannelList falls back to
            // onResume if it is null or not in the list.
            new BackgroundTask<UserChannel>(new Task<UserChannel>() {
                @Override
                public UserChannel run() throws Exception {
                    return loadCurrentChannel();
                }

                public UserChannel loadCurrentChannel() throws Exception {
                    return ChannelManagerImpl.getInstance().getCurrentChannel();
                }
            }, new RestCallback<UserChannel>() {
                @Override
                public void onSuccess(UserChannel channel) {
                    handleChannel(channel);
                }

                public void handleChannel(UserChannel channel) {
                    showChannelList(channel);
                }
            }).execute();
            return;
        }
        // Hiding also rebuilds the list on its first page.
        onResume();
    }

    private void showChannelList(UserChannel channel) {
        if (channel == null) {
            onResume();
            return;
        }
        // Linear search by channel id; when nothing matches, the index ends equal to the list size
        // and fails the range check below.
        int channelIndex = 0;
        for (UserChannel c : epgFragment.getChannels()) {
            if (c.getChannelId().equals(channel.getChannelId())) {
                break;
            }
            channelIndex++;
        }

        if (channelIndex >= 0 && channelIndex <= epgFragment.getChannels().size() - 1) {
            // Three channels per page, so index 7 gives page 2.
            int page = channelIndex / 3;
            if (DeviceUtils.isUnsupportedBuild()) {
                ((VerticalEpgPageFragment) fragmentManager.findFragmentByTag(VerticalEpgPageFragment.class.getName())).showPage(page, channel.getChannelId());
            } else {
                // The new adapter passes the channel id to each page. setAdapter moves to the
                // first page, so setPage then jumps without animation to the right one.
                pagerAdapter = new ChannelPagerAdapter(fragmentManager, channel.getChannelId());
                viewPager.setAdapter(pagerAdapter);
                viewPager.setOffscreenPageLimit(1);
                setPage(page, false);
            }
            return;
        }
        onResume();
    }

    @Override
    public void onResume() {
        Logger.debug("VerticalEpgManager", "reloadData");
        if (!DeviceUtils.isUnsupportedBuild()) {
            // The adapter has no channel id, and LoopViewPager.setAdapter moves to the first page.
            pagerAdapter = new ChannelPagerAdapter(fragmentManager);
            viewPager.setAdapter(pagerAdapter);
            // Keeps one page on each side built, so neighbours are ready when scrolling or
            // wrapping.
            viewPager.setOffscreenPageLimit(1);
        } else {
            VerticalEpgPageFragment verticalEpgPageFragment = ((VerticalEpgPageFragment) fragmentManager.findFragmentByTag(VerticalEpgPageFragment.class.getName()));
            if (verticalEpgPageFragment != null)
                verticalEpgPageFragment.showFirstPage();
        }

    }

    public void handleFirstFocus(int pagePosition) {
        if (initialFocus) {
            initialFocus = false;
            VerticalEpgPageFragment verticalEpgPageFragment = ((VerticalEpgPageFragment) fragmentManager.findFragmentByTag(VerticalEpgPageFragment.class.getName()));
            if (verticalEpgPageFragment != null)
                verticalEpgPageFragment.requestFocusOnPlayingChannel(0);
        }
    }

    @Override
    public void onPause() {
        initialFocus = true;
    }

    public List<UserChannel> getChannelsForPage(int i) {
        if (epgFragment.getChannels() == null || epgFragment.getChannels().isEmpty()) {
            return null;
        }
        // Page i covers channels 3i up to 3i+3, cut at the list end, so with 7 channels page 2 is
        // only index 6. subList throws once 3i passes the list size.
        int fromIndex = i * 3;
        int toIndex = Math.min(fromIndex + 3, epgFragment.getChannels().size());
        return epgFragment.getChannels().subList(fromIndex, toIndex);
    }

    private int getPageCount() {
        if (epgFragment.getChannels() == null || epgFragment.getChannels().isEmpty()) {
            return 0;
        }
        // Rounds up so a partial last page counts: 7 channels give 3 pages.
        return (int) Math.ceil(epgFragment.getChannels().size() / 3.0);
    }

    public int nextPage(int current) {
        // Wraps, so after the last page comes page 0.
        return current + 1 >= getPageCount() ? 0 : current + 1;
    }

    public int previousPage(int current) {
        // From page 0 this wraps to the last page, getPageCount() - 1.
        return current == 0 ? getPageCount() - 1 : current - 1;
    }

    public boolean isLastDay() {
        return epgFragment.isLastDay();
    }

    public Date getSelectedDate() {
        return epgFragment.getSelectedDate();
    }

    public void switchDay(boolean forward) {
        epgFragment.switchDay(forward);
    }

    private EventListener eventListener = new EventListener() {
        @Override
        public void onEventReceived(ManagerEvent eventType, Event event) {
            VerticalProgramItem.refreshRecordingsAndReminders();
        }
    };

    @Override
    public void onShow() {
        // Runs refreshTask at once; the task then reposts itself every minute.
        EventBus.getInstance().register(eventListener, true, eventTypes);
        refreshTask.run();
    }

    @Override
    public void onHide() {
        // cancel the refreshes
        handler.removeCallbacks(refreshTask);
        EventBus.getInstance().unregister(eventListener, eventTypes);
    }

    private Handler handler;
    /**
     * Each run refreshes markers and store items, then queues itself on handler 60 * 1000 ms (one
     * minute) later. Only onHide's removeCallbacks ends the chain, so each onShow needs a matching
     * onHide; a second onShow queues a second run each minute.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // refresh recording and reminders each time tick is done
            VerticalProgramItem.refreshRecordingsAndReminders();
            VerticalProgramItem.loadStoreItems();

            // relaunch this refresh
            handler.postDelayed(refreshTask, 60 * 1000);
        }
    };

    public class ChannelPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * When set, it goes to every page under CURRENT_CHANNEL_ARGUMENT; it is null for adapters
         * built by onResume.
         */
        private String channelId = null;

        public ChannelPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public ChannelPagerAdapter(FragmentManager fm, String currentChannelId) {
            this(fm);
            this.channelId = currentChannelId;
        }

        @Override
        public Fragment getItem(int i) {
            // i arrives as a virtual position, because LoopPagerAdapter passes it unchanged to FragmentStatePagerAdapter
            // delegates. With 3 pages, 0 becomes 2, 1 becomes 0, and 4 becomes 0.
            i = LoopViewPager.previousIndex(i, getCount());

            VerticalEpgPageFragment verticalEpgPageFragment = new VerticalEpgPageFragment();

            Bundle bundle = new Bundle();
            // Stores the real page index, after previousIndex, in the fragment's arguments.
            bundle.putInt("PAGE_ARGUMENT", i);

            if (channelId != null)
                bundle.putString("CURRENT_CHANNEL_ARGUMENT", channelId);

            verticalEpgPageFragment.setArguments(bundle);
            return verticalEpgPageFragment;
        }

        @Override
        public int getCount() {
            // Real page count; LoopPagerAdapter adds two extra positions around it.
            return VerticalEpgFragment.this.getPageCount();
        }
    }
}
