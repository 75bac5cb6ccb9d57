/*
 * Fetches Verimatrix DRM settings for one client. It URL-encodes the client id into the server URL
 * template, POSTs the technology name, parses the JSON body with Gson, and returns the Verimatrix
 * block only when it holds the required fields. Every other outcome ends in a DRMException,
 * including a null response, unparseable or incomplete data, and REST errors.
 */
package tv.fenlebex.library.managers.media.impl.player.drm;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import tv.fenlebex.library.managers.media.api.json.DrmGrantJson;
import tv.fenlebex.library.managers.media.api.json.DrmVerimatrix;
import tv.fenlebex.library.managers.media.impl.player.drm.exceptions.DRMException;
import tv.fenlebex.library.managers.rest.api.RequestParams;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestResponse2;
import tv.fenlebex.library.managers.rest.api.model.ApiError;
import tv.fenlebex.library.managers.rest.impl.OkHttpRestApi;
import tv.fenlebex.library.messages.Logger;

/**
 * Helper class for fetching Verimatrix DRM information from server.
 */
public class VerimatrixDrmFetcher {

    private static final String TAG = VerimatrixDrmFetcher.class.getSimpleName();

    public static DrmVerimatrix fetchVerimatrixDrmData(String drmServerUrl, String uniqueId, String installationUUID) throws DRMException {

        Logger.debug(TAG, String.format(Locale.US, "getDrmGrantVerimatrixData for uniqueId %s", uniqueId));

        String encodedUUID;

        try {
            encodedUUID = URLEncoder.encode(uniqueId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getCause());
        }

        // Falls back to the raw id if encoding gave null; the result replaces every {drmClientId}
        // placeholder, so an id "a b" appears as "a+b" in the URL.
        encodedUUID = encodedUUID != null ? encodedUUID : uniqueId;

        String url = drmServerUrl.replace("{drmClientId}", encodedUUID);

        RequestParams requestParams = new RequestParams();
        // The installationUUID argument is sent as drm_technology and is also compared against
        // DrmTechnology names in the check below.
        requestParams.put("drm_technology", installationUUID);

        try {
            RestResponse2 response = OkHttpRestApi.getInstance().post2(url, requestParams);

            if (response != null) {

                Logger.debug(TAG, "Parsing drm data...");

                String json = response.getBody();

                DrmGrantJson drmGrantJson = new Gson().fromJson(json, DrmGrantJson.class);
                Logger.debug(TAG, "DrmGrantJson is " + drmGrantJson);

                if (drmGrantJson != null) {

                    DrmVerimatrix drmVerimatrix = drmGrantJson.getDrmVerimatrix();

                    // Accepts the data when the key server is non-empty; for VMX_OTT and VMX_IPTV
                    // the company name must also be non-empty, while other technology values skip
                    // that check.
                    if (drmVerimatrix != null && !drmVerimatrix.getKeyServer().isEmpty()
                            && (!(installationUUID.equals(DrmTechnology.VMX_OTT.name()) ||
                            installationUUID.equals(DrmTechnology.VMX_IPTV.name())) || !drmVerimatrix.getCompanyName().isEmpty())) {
                        return drmVerimatrix;
                    }
                    Logger.error(TAG, "DRM Data is empty");
                } else {
                    Logger.error(TAG, "Cannot parse to DRM json");
                }
            }
        } catch (RestApiException e) {
            Logger.error(TAG, e);
            // Only the first API error is inspected, and even the disabled case only adds a log
            // line before falling through to the DRMException.
            if (e.getErrors() != null && e.getErrors().size() > 0) {
                ApiError ae = (ApiError) e.getErrors().get(0);
                if (ae != null && ae.getCode() == 250) { // drm disabled
                    Logger.error(TAG, "DRM is disabled on server!");
                }
            }
        }
        throw new DRMException("Exception while retrieving DRM data!");
    }
}
