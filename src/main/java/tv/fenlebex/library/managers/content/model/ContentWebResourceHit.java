/*
 * Holds one web link found for some content: its display text, an optional image url and a HitType
 * telling a web page, a video or a movie database page apart. It is filled once by the constructor
 * and only read afterwards, and loadImage hands the image url to the shared ImageCache to show it
 * in a view.
 */
package tv.fenlebex.library.managers.content.model;

import android.widget.ImageView;

import java.io.Serializable;

import tv.fenlebex.library.managers.image.ImageCache;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.messages.ImageType;

/**
 * Represents a web site for some content - link, etc
 * 
 */
public class ContentWebResourceHit implements Serializable{
    private String link;
    private String text;
    private String imageUrl;
    private HitType type; 
    
    public enum HitType{
        WEB_PAGE,
        YOUTUBE_VIDEO,        
        IMDB_PAGE
    }
    
    public ContentWebResourceHit(String link, String text, String imageUrl, HitType type) {
        super();
        this.link = link;
        this.text = text;
        this.imageUrl = imageUrl;
        this.type = type;
    }
    
    /* Loads the hit's image, or reports an error when there is no image url */
    public void loadImage(ImageView imageView, ImageCallback callback){
        // With no image url the cache is skipped and the callback gets onError(null) instead, so
        // callback must not be null.
        if(imageUrl != null)
        {
            ImageCache.getInstance().loadImage(
                    getImageUrl(),
                    ImageType.LANDSCAPE,
                    imageView,
                    callback);
        } else 
        {
            callback.onError(null);
        }
    }

    public String getLink()
    {
        return link;
    }

    public String getText()
    {
        return text;
    }

    public HitType getType()
    {
        return type;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }
    
    public String toString()
    {
        // Only whether an image url exists is printed, not the url itself, e.g. "image: false"
        // when it is null.
        return String.format(
                "ContentWebResourceHit [text: %s, link: %s, image: %b, type: %s]",
                this.text, this.link, imageUrl != null, type.toString());
    }
}
