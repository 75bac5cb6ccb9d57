/*
 * Declares channel and category lookups for the logged-in user. Each method can throw
 * NoUserLoggedInException and RestApiException. Most lookups also declare not-found exceptions.
 * Channels are found by number, code or name, or taken from the current, first or visible set.
 * Categories are found by id, parent, type or as a full list. Selection methods return a
 * UserChannelBundle, which pairs a channel with a category.
 */
package tv.fenlebex.library.managers.content.api.channel;

import java.util.List;
import java.util.Map;

import tv.fenlebex.library.components.exception.CategoryNotFoundException;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannelBundle;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannelCategory;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public interface ChannelManager {

    /**
     * categoryId is a primitive here, while the getCategories overloads take a boxed Long.
     */
    List<UserChannel> getChannels(long categoryId, boolean addUserData) throws RestApiException, NoUserLoggedInException, CategoryNotFoundException;

    List<UserChannelCategory> getCategories(Long selectionId) throws RestApiException, NoUserLoggedInException, CategoryNotFoundException;

    /**
     * includeLeaves is a flag passed along with the parent id, which the single-argument overload
     * lacks.
     */
    List<UserChannelCategory> getCategories(Long parentId, boolean includeLeaves) throws RestApiException, NoUserLoggedInException, CategoryNotFoundException;

    /**
     * A literal getCategories(null) will not compile, because the call fits both the Long and the
     * ChannelType overloads.
     */
    List<UserChannelCategory> getCategories(ChannelType type) throws NoUserLoggedInException, RestApiException, CategoryNotFoundException;

    /**
     * Channels in this map are keyed by a String, unlike ChannelMapCache, which keys by a Long id.
     */
    Map<String, UserChannel> getChannelMap() throws RestApiException, NoUserLoggedInException;

    Map<String, UserChannel> getChannelMap(boolean allowExpired) throws RestApiException, NoUserLoggedInException;

    /**
     * A null argument resolves to the String overload, since an int parameter cannot take null.
     */
    UserChannel getChannel(int channelNumber) throws RestApiException, NoUserLoggedInException, ChannelNotFoundException;

    UserChannel getChannel(String channelCode) throws RestApiException, NoUserLoggedInException, ChannelNotFoundException;

    UserChannelCategory getCategory(long selectionId) throws NoUserLoggedInException, RestApiException, CategoryNotFoundException;

    void addChannelToCategory(String channelCode, Long categoryId) throws NoUserLoggedInException, RestApiException, CategoryNotFoundException, ChannelNotFoundException;

    /**
     * Unlike addChannelToCategory, this takes the audio and subtitle languages as Strings and
     * declares no not-found exceptions.
     */
    void updateChannel(String channelId, String audioLanguage, String subtitleLanguage) throws NoUserLoggedInException, RestApiException;

    List<UserChannelCategory> getAllCategories() throws RestApiException, NoUserLoggedInException;

    UserChannel getChannelByName(String channelName) throws ChannelNotFoundException, RestApiException, NoUserLoggedInException, CategoryNotFoundException;

    void deleteCategory(long selectionId) throws RestApiException, NoUserLoggedInException, CategoryNotFoundException;

    List<UserChannel> getChannelList() throws NoUserLoggedInException, RestApiException;

    /**
     * Takes the same argument as getChannel(String) but also declares CategoryNotFoundException.
     */
    UserChannel getChannelByCode(String channelCode) throws ChannelNotFoundException, RestApiException, NoUserLoggedInException, CategoryNotFoundException;

    List<UserChannel> getVisibleChannels() throws RestApiException, NoUserLoggedInException;

    UserChannel getCurrentChannel() throws RestApiException, NoUserLoggedInException, ChannelNotFoundException;

    UserChannel getFirstChannel() throws ChannelNotFoundException, RestApiException, NoUserLoggedInException;

    UserChannelCategory getSelectedCategory() throws RestApiException, NoUserLoggedInException, CategoryNotFoundException;

    UserChannelBundle getCurrentSelection() throws RestApiException, NoUserLoggedInException, ChannelNotFoundException, CategoryNotFoundException;

    UserChannelBundle getSelection() throws RestApiException, NoUserLoggedInException, ChannelNotFoundException, CategoryNotFoundException;

    /**
     * Unlike getSelection and getCurrentSelection, this declares no ChannelNotFoundException, and
     * neither does getCurrentRadioChannel.
     */
    UserChannelBundle getDefaultSelection() throws RestApiException, NoUserLoggedInException, CategoryNotFoundException;

    UserChannelBundle getCurrentRadioChannel() throws RestApiException, NoUserLoggedInException, CategoryNotFoundException;

    /**
     * The not-found exceptions here cover both the channel and the category of the returned
     * bundle.
     */
    UserChannelBundle getLastSelection() throws ChannelNotFoundException, RestApiException, NoUserLoggedInException, CategoryNotFoundException;
}
