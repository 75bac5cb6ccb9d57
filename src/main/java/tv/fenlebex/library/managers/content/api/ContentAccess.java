/*
 * Declares the content checks and lookups a caller runs before showing or playing an item. The
 * find methods return the ContentAction values that apply to an item and take a ContentListener.
 * The check methods report a refusal by throwing a checked exception rather than returning a flag.
 * verifyPlayback declares the exceptions of the parental, purchase and barring checks plus a
 * mobile-network one, so one call can stand for all of them.
 */
package tv.fenlebex.library.managers.content.api;

import java.util.List;

import tv.fenlebex.library.managers.content.api.action.ContentAction;
import tv.fenlebex.library.managers.content.listener.ContentListener;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.media.impl.ContentRequest;
import tv.fenlebex.library.managers.purchase.api.ContentNotPurchasedException;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;

public interface ContentAccess {
    List<ContentAction> findContent(String imi, ContentListener listener);

    List<ContentAction> findRelatedContent(VodContentDetailsDto vodContentDetailsById, VodContentDetailsDto details, ContentListener listener);

    void checkPurchaseStatus(String id, MediaType2 mediaType2) throws ContentNotPurchasedException;

    void checkParentalLock(ContentRequest request) throws ContentParentallyLockedException;

    boolean isAvailable();

    List<ContentAction> findProgramContent(String programId, ContentListener contentListener);

    void checkProgramBarred(String stationGroupCode, MediaType2 mediaType2) throws ProgramBarredException;

    void verifyPlayback(ContentRequest videoRequest) throws ContentParentallyLockedException, ContentNotPurchasedException, ProgramBarredException, PlayoutOnMobileNetworkException;
}
