/*
 * Shows the details screen for one recording collection. newInstance puts the collection and
 * providers into a fresh fragment, and onViewCreated passes them to a DetailsController along with
 * the inflated header view and a new list fragment. The controller receives the fragment itself as
 * its DetailsView, so it can work through the header, list and state properties. The list fragment
 * is added to its container only after bind has run.
 */
package tv.fenlebex.android.mycontent.module.presentation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import tv.fenlebex.android.mycontent.module.R
import tv.fenlebex.android.mycontent.module.lib.LocalizationProvider
import tv.fenlebex.android.mycontent.module.lib.MyContentActions
import tv.fenlebex.android.mycontent.module.lib.ThemeProvider
import tv.fenlebex.android.mycontent.module.lib.contract.DetailsContract.DetailsView
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingHeaderContract.RecordingHeaderController
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingHeaderContract.RecordingHeaderView
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingListContract.RecordingListController
import tv.fenlebex.android.mycontent.module.lib.details.DetailsController
import tv.fenlebex.android.mycontent.module.lib.model.RecordingCollection

class DetailsFragment : Fragment(), DetailsView {
    companion object {
        fun newInstance(
            collection: RecordingCollection,
            themeProvider: ThemeProvider,
            localizationProvider: LocalizationProvider,
            contentActions: MyContentActions
        ): DetailsFragment {
            // The dependencies go into plain fields, not the arguments Bundle, so only an instance
            // built here has them.
            return DetailsFragment().apply {
                this.state = DetailsView.State.NORMAL
                this.collection = collection
                this.themeProvider = themeProvider
                this.localizationProvider = localizationProvider
                this.contentActions = contentActions
            }
        }
    }

    private lateinit var collection: RecordingCollection
    private lateinit var themeProvider: ThemeProvider
    private lateinit var localizationProvider: LocalizationProvider
    private lateinit var contentActions: MyContentActions

    override var state: DetailsView.State = DetailsView.State.NORMAL

    /**
     * Nothing in this class assigns these; reading one before it is set throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var header: RecordingHeaderController
    override lateinit var list: RecordingListController

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return layoutInflater.inflate(R.layout.fragment_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!::collection.isInitialized) {
            // Recreated by the system without newInstance, so the fields were never set.
            parentFragmentManager.beginTransaction().remove(this).commit()
            // Returning here skips binding, which would otherwise read the unset lateinit fields
            // and throw.
            return
        }
        val listFragment = RecordingListFragment.newInstance()
        val controller = DetailsController(this, contentActions, localizationProvider, themeProvider)
        // The cast throws ClassCastException if the layout's headerView is not a
        // RecordingHeaderView.
        controller.bind(collection, view.findViewById<View>(R.id.headerView) as RecordingHeaderView, listFragment)
        childFragmentManager
            .beginTransaction()
            .replace(R.id.listFragmentContainer, listFragment)
            .commit()
    }
}
