/*
 * A card view showing a recording's title, details and poster, styled by a theme; each constructor
 * inflates the same fixed layout into it. Every property setter writes straight to the inflated
 * child views, so there is no separate bind step. When the locked or empty flag changes, the theme
 * is reapplied and posterUrl is assigned to itself, which reruns the image choice. Title and
 * details are drawn using the locked flag as it was when they were set, so changing locked later
 * does not redraw the text. Posters load through Picasso, and any pending load is cancelled before
 * the image is replaced.
 */
package tv.fenlebex.android.mycontent.module.presentation

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.squareup.picasso.Picasso
import tv.fenlebex.android.mycontent.module.R
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingCardContract

class RecordingCardView : RelativeLayout, RecordingCardContract.Focus {

    /**
     * FOCUSED shows the highlight overlay and NORMAL hides it with INVISIBLE, so the overlay keeps
     * its layout space. Any other state leaves visibility as it is but is still stored.
     */
    override var state = RecordingCardContract.Focus.FocusState.NORMAL
        set(focus) {
            when (focus) {
                RecordingCardContract.Focus.FocusState.FOCUSED -> findViewById<View>(R.id.mycontentCardImageHighlight)!!.visibility = View.VISIBLE
                RecordingCardContract.Focus.FocusState.NORMAL -> findViewById<View>(R.id.mycontentCardImageHighlight)!!.visibility = View.INVISIBLE
                else -> {
                }
            }

            field = focus
        }

    override var actions: RecordingCardContract.RecordingCardViewActions? = null

    /**
     * Setting null stores null but keeps the styling already applied.
     */
    override var theme: RecordingCardContract.Themes.RecordingCardTheme? = null
        set(theme) {
            if (theme != null) {
                applyTheme(theme)
            }

            field = theme
        }

    override var locked = false

        set(locked) {
            // The value is compared before it is stored, so assigning the same value does no work.
            val changed = locked != field
            field = locked
            if (changed) {
                theme?.let { applyTheme(it) }
                // Reloads the poster so the locked image is shown or replaced
                posterUrl = posterUrl
            }

        }

    override var empty: Boolean = false
        set(value) {
            // The theme is reapplied before the field is stored, but the poster reload waits until
            // after, because the posterUrl setter reads empty.
            val changed = value != field
            if (changed) {
                theme?.let { applyTheme(it) }
            }

            field = value
            if (changed) {
                // Reloads the poster so the empty image is shown or replaced
                posterUrl = posterUrl
            }
        }


    override var title: String? = null
        set(title) {
            // The locked check wins: the theme's title is shown even when the given title is null.
            // The given title is still stored.
            if (title != null && !locked) {
                findViewById<TextView>(R.id.mycontentCardTitle)!!.text = title

            } else if (locked) {
                val lockedText = theme?.title
                findViewById<TextView>(R.id.mycontentCardTitle)!!.text = lockedText
            } else {
                findViewById<TextView>(R.id.mycontentCardTitle)!!.text = ""
            }

            field = title
        }

    override var details: String? = null
        set(details) {
            // Details are blanked both when locked and when null.
            if (details != null && !locked) {
                findViewById<TextView>(R.id.mycontentCardEpisodes)!!.text = details

            } else {
                findViewById<TextView>(R.id.mycontentCardEpisodes)!!.text = ""
            }
            field = details
        }

    override var posterUrl: String? = null
        set(posterUrl) {
            // Priority is locked image, then empty image, then the remote poster, then the default
            // image. Each branch needs a theme; without one the image is left unchanged.
            // Only a card that had a poster url can have a remote load still pending.
            if (field != null) {
                // Without this cancel, an earlier request could finish later and overwrite the
                // image chosen below.
                Picasso.get().cancelRequest(findViewById<ImageView>(R.id.mycontentCardImage)!!)
            }
            if (locked) {
                theme?.selectedImageType?.let(::imageResource)?.let { img ->
                    findViewById<ImageView>(R.id.mycontentCardImage)!!.setImageResource(img)
                }
            } else if (empty) {
                theme?.emptyCardBackground?.let { img ->
                    findViewById<ImageView>(R.id.mycontentCardImage)!!.setImageResource(img)
                }
            } else if (posterUrl != null){
                // The theme's default image is the placeholder while loading. With no theme, no
                // load is started.
                theme?.imageType?.let(::imageResource)?.let { defaultImg ->
                    Picasso.get()
                            .load(posterUrl)
                            .placeholder(defaultImg)
                            .into(findViewById<ImageView>(R.id.mycontentCardImage)!!)
                }
            } else {
                theme?.imageType?.let(::imageResource)?.let { defaultImg ->
                    findViewById<ImageView>(R.id.mycontentCardImage)!!.setImageResource(defaultImg)
                }
            }
            // The field is stored last, so the cancel check above sees the previous url.
            field = posterUrl
        }

    constructor(context: Context) : super(context) {
        // Each setter's findViewById(...)!! depends on this inflation having run in every
        // constructor.
        LayoutInflater.from(context).inflate(R.layout.view_mycontent_card, this, true)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        LayoutInflater.from(context).inflate(R.layout.view_mycontent_card, this, true)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.view_mycontent_card, this, true)
    }

    /**
     * The theme names its images as theme attributes (ImageType); this resolves one to the drawable
     * the app theme gives it.
     */
    private fun imageResource(attr: Int): Int {
        val attributes = context.obtainStyledAttributes(intArrayOf(attr))
        // Returns 0 when the context's theme does not define the attribute. The TypedArray must be
        // recycled after use.
        val resource = attributes.getResourceId(0, 0)
        attributes.recycle()
        return resource
    }

    private fun applyTheme(theme: RecordingCardContract.Themes.RecordingCardTheme) {
        // The image is inset by cardBorderSize pixels on all four sides, only when its layout
        // params support margins. For example, a size of 4 leaves a 4-pixel band of the card's own
        // background around the image.
        if (findViewById<ImageView>(R.id.mycontentCardImage)!!.layoutParams is ViewGroup.MarginLayoutParams) {
            val p = findViewById<ImageView>(R.id.mycontentCardImage)!!.layoutParams as ViewGroup.MarginLayoutParams
            p.setMargins(theme.cardBorderSize, theme.cardBorderSize, theme.cardBorderSize, theme.cardBorderSize)
        }

        // The focus highlight is coloured with the subtitle colour, not a colour of its own.
        findViewById<View>(R.id.mycontentCardImageHighlight)!!.setBackgroundColor(theme.subtitleColor)

        findViewById<TextView>(R.id.mycontentCardTitle)!!.apply {
            setTextColor(theme.titleColor)
            // The textSize property is in sp, so a titleTextSize of 16 gives 16sp text.
            textSize = theme.titleTextSize.toFloat()
        }
        findViewById<TextView>(R.id.mycontentCardEpisodes)!!.apply {
            setTextColor(theme.subtitleTextColor)
            textSize = theme.subtitleTextSize.toFloat()
        }
        setBackgroundColor(theme.backgroundColor)
    }
}
