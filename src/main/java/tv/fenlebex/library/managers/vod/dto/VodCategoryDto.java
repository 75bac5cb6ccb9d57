/*
 * Holds one node of the VOD category tree and can pass between Android components as a Parcelable.
 * The public constructor replaces null arguments with defaults and links each child back by
 * setting its parentId. The parcel constructor instead reads every field, parentId included, in
 * the exact order writeToParcel wrote them, and rebuilds the child list recursively through
 * CREATOR.
 */
package tv.fenlebex.library.managers.vod.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable VOD category of the library tree: id, name, tag, poster, age rating (kept in
 * duration, as for VodContentDto), leaf flag and subcategories. Each subcategory gets this
 * category's id as its parent id.
 */
public class VodCategoryDto implements Parcelable
{
    private String id;
    private String name;
    private String tag;
    private String imageUrl;
    private int duration;
    private boolean leaf;
    private String parentId;
    private List<VodCategoryDto> subCategories;

    public VodCategoryDto(String id, String name, String tag, String imageUrl, Integer duration, Boolean leaf, List<VodCategoryDto> subCategories)
    {
        this.id = id;
        this.name = name;
        this.tag = tag;
        this.imageUrl = imageUrl;
        // Null arguments become defaults: duration 0, leaf false, and an empty child list, so
        // getSubCategories never returns null for an object built here.
        this.duration = duration != null ? duration : 0;
        this.leaf = leaf != null && leaf;
        this.subCategories = subCategories != null ? subCategories : new ArrayList<VodCategoryDto>();
        // This changes the child objects passed in: each one's parentId becomes this id. A root
        // keeps a null parentId unless it is later passed as someone's child.
        for (VodCategoryDto subCategory : this.subCategories) {
            subCategory.parentId = id;
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTag() {
        return tag;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public String getParentId() {
        return parentId;
    }

    public List<VodCategoryDto> getSubCategories() {
        return subCategories;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must match the read order in the parcel constructor field by field;
        // swapping two writes mixes up the values on reading.
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.tag);
        dest.writeString(this.imageUrl);
        dest.writeInt(this.duration);
        // The boolean goes as one byte: 1 for true, 0 for false; reading treats any nonzero byte
        // as true.
        dest.writeByte((byte) (this.leaf ? 0x01 : 0x00));
        // parentId is written explicitly because the parcel constructor does not relink the
        // children.
        dest.writeString(this.parentId);
        // Each child is written through its own writeToParcel, so the whole subtree travels in one
        // parcel.
        dest.writeTypedList(this.subCategories);
    }

    protected VodCategoryDto(Parcel in)
    {
        this.id = in.readString();
        this.name = in.readString();
        this.tag = in.readString();
        this.imageUrl = in.readString();
        this.duration = in.readInt();
        this.leaf = in.readByte() != 0x00;
        this.parentId = in.readString();
        // Children are rebuilt through CREATOR, which calls this constructor again for each one.
        this.subCategories = in.createTypedArrayList(CREATOR);
    }

    public static final Parcelable.Creator<VodCategoryDto> CREATOR = new Parcelable.Creator<VodCategoryDto>()
    {
        @Override
        public VodCategoryDto createFromParcel(Parcel source)
        {
            return new VodCategoryDto(source);
        }

        @Override
        public VodCategoryDto[] newArray(int size)
        {
            return new VodCategoryDto[size];
        }
    };

    @Override
    public String toString() {
        return "VodCategoryDto [id=" + id + ", name=" + name + "]";
    }
}
