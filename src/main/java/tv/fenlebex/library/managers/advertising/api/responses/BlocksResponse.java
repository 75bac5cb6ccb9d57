/*
 * Wrapper that Gson fills from the blocks response body; getBlocks is null, not an empty list,
 * when the body lacks a blocks key.
 */
package tv.fenlebex.library.managers.advertising.api.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import tv.fenlebex.library.managers.advertising.api.blocks.AdvertisingBlock;

/**
 * {"blocks": [...]} from target-advertising/blocks.
 */
public class BlocksResponse {

    @SerializedName("blocks")
    private List<AdvertisingBlock> blocks;

    public List<AdvertisingBlock> getBlocks() {
        return blocks;
    }
}
