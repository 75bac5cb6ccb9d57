/*
 * Holds one video from a content search result, filled by Gson from the JSON keys named in each
 * SerializedName or through the setters. loadThumbnail passes the stored image url to the shared
 * ImageCache to show it in landscape form.
 */
package tv.fenlebex.library.managers.content.model;

import android.widget.ImageView;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

import tv.fenlebex.library.managers.image.ImageCache;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.messages.ImageType;

public class YoutubeVideo implements Serializable {
  
	/**
	 * Gson reads this from the publishDate key in whatever date format the Gson instance is set up
	 * for.
	 */
	@SerializedName("publishDate")
	private Date publishDate;
	
	@SerializedName("imageUrl")
    private String imageUrl;
	
	@SerializedName("title")
    private String title;
    
    @SerializedName("description")
    private String description;
    
    @SerializedName("id")
    private String id;
    
    public Date getPublishDate()
 	{
 		return publishDate;
 	}

 	public void setPublishDate(Date publishDate)
 	{
 		this.publishDate = publishDate;
 	}
	
    public String getImageUrl()
    {
    	return imageUrl;
    }
    
    public void setImageUrl(String imageUrl)
    {
    	this.imageUrl = imageUrl;
    }

    public String getTitle()
    {
    	return title;
    }
    
    public void setTitle(String title)
    {
    	this.title = title;
    }

    public void setDescription(String description)
    {
    	this.description = description;
    }
    
    public String getId()
    {
        return id;
    }
    
    public void setId(String id)
    {
        this.id = id;
    }

	/**
	 * Loads the video's thumbnail into the view
	 */
    public void loadThumbnail(ImageView imageView, ImageCallback callback)
	{
		// The url goes to the cache with no null check, so what the cache does with a missing url
		// decides what the callback sees.
		ImageCache.getInstance().loadImage(
				getImageUrl(),
				ImageType.LANDSCAPE,
				imageView,
				callback);
	}
}
