/*
 * Draws a recording's header as a horizontal row: a fixed-size poster, then a column of title,
 * description and metadata lines. Both constructors call build(), which attaches the child views
 * created as fields. Each property setter stores its value and pushes it into the matching child
 * view. Poster and meta read the current theme when they are set, and the theme setter recolours
 * only views that already exist. Set the theme first so the poster gets its placeholder.
 */
package tv.fenlebex.android.mycontent.module.presentation

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.squareup.picasso.Picasso
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingHeaderContract

/**
 * Header of the details dialog: poster on the left, title, description and one line per metadata
 * entry on the right.
 */
class RecordingHeaderView : LinearLayout, RecordingHeaderContract.RecordingHeaderView {

    private val posterView = ImageView(context)
    private val titleView = TextView(context)
    private val descriptionView = TextView(context)
    private val metaContainer = LinearLayout(context)

    override var theme: RecordingHeaderContract.Themes.RecordingHeaderTheme? = null
        set(value) {
            field = value
            value?.let { applyTheme(it) }
        }

    override var poster: String? = null
        set(value) {
            field = value
            // Resolves the theme's imageType attribute to a drawable id; 0 means there is no
            // theme, no image type, or an attribute that resolves to nothing, and then no
            // placeholder is used.
            val placeholder = theme?.imageType?.let { imageResource(it) } ?: 0
            // With a null URL and no placeholder, the previously loaded image stays on screen.
            if (value != null) {
                val request = Picasso.get().load(value)
                if (placeholder != 0) request.placeholder(placeholder)
                request.into(posterView)
            } else if (placeholder != 0) {
                posterView.setImageResource(placeholder)
            }
        }

    override var title: String? = null
        set(value) {
            field = value
            titleView.text = value
        }

    override var description: String? = null
        set(value) {
            field = value
            descriptionView.text = value
        }

    override var meta: List<String>? = null
        set(value) {
            field = value
            // Clears the old lines first, so each assignment replaces the list rather than
            // appending to it; null leaves the container empty.
            metaContainer.removeAllViews()
            value?.forEach { line ->
                metaContainer.addView(TextView(context).apply {
                    text = line
                    // New lines take the current theme's detail colour; applyTheme recolours lines
                    // that were added before a theme was set.
                    theme?.let { setTextColor(it.detailColor) }
                })
            }
        }

    constructor(context: Context) : super(context) {
        build()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        build()
    }

    private fun build() {
        orientation = HORIZONTAL
        val density = resources.displayMetrics.density
        // The poster is 240 by 135 density-independent pixels, so at density 2.0 it is 480 by 270
        // px.
        addView(posterView, LayoutParams((240 * density).toInt(), (135 * density).toInt()))
        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        metaContainer.orientation = VERTICAL
        texts.addView(titleView)
        texts.addView(descriptionView)
        texts.addView(metaContainer)
        // Zero width with weight 1 makes the text column take all the width left after the poster.
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    private fun applyTheme(theme: RecordingHeaderContract.Themes.RecordingHeaderTheme) {
        setBackgroundColor(theme.backgroundColor)
        titleView.setTextColor(theme.titleColor)
        descriptionView.setTextColor(theme.subtitleColor)
        // The cast holds because the meta setter is the only code that adds children here, and it
        // adds only TextViews.
        for (i in 0 until metaContainer.childCount) {
            (metaContainer.getChildAt(i) as TextView).setTextColor(theme.detailColor)
        }
    }

    /**
     * The theme names its image as a theme attribute (ImageType); this resolves it to a drawable.
     */
    private fun imageResource(attr: Int): Int {
        // Resolves the attribute against the context's theme; getResourceId yields 0 when nothing
        // resolves, and the TypedArray must not be read after recycle.
        val attributes = context.obtainStyledAttributes(intArrayOf(attr))
        val resource = attributes.getResourceId(0, 0)
        attributes.recycle()
        return resource
    }
}
