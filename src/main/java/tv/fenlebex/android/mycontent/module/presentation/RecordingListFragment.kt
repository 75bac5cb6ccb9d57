/*
 * Shows recording rows as a vertical list inside a ScrollView. buildRows() runs whenever items is
 * assigned and again when the view is created. It returns early while no container exists, so
 * items set before onCreateView are drawn once the view is made. Each item binds itself to a fresh
 * RecordingRowView.
 */
package tv.fenlebex.android.mycontent.module.presentation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingItemContract
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingListContract

/**
 * List of recording rows in the details dialog. The presenter hands it row controllers, possibly
 * before the view exists; the rows are built when both are there.
 */
class RecordingListFragment : Fragment(), RecordingListContract.RecordingListView {

    companion object {
        fun newInstance(): RecordingListFragment = RecordingListFragment()
    }

    private var container: LinearLayout? = null
    private val rows = ArrayList<RecordingRowView>()

    override var changeType = RecordingListContract.RecordingListView.ChangeType.NORMAL

    /**
     * Returns the live rows list, so it is empty before the view is built and after it is
     * destroyed.
     */
    override val itemViews: List<RecordingItemContract.ItemSelection>?
        get() = rows

    override var directionKeys: RecordingListContract.DirectionKeys? = null

    override var items: List<RecordingItemContract.RecordingItemView> = emptyList()
        set(value) {
            field = value
            buildRows()
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val list = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        this.container = list
        buildRows()
        return ScrollView(requireContext()).apply { addView(list) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the container with the view makes later item assignments wait for the next
        // onCreateView.
        container = null
        rows.clear()
    }

    private fun buildRows() {
        val list = container ?: return
        // Rebuilding from scratch keeps rows in the same order and count as items.
        list.removeAllViews()
        rows.clear()
        items.forEach { item ->
            val row = RecordingRowView(requireContext())
            item.bind(row)
            list.addView(row)
            rows.add(row)
        }
    }
}
