/*
 * Finds the list-screen views once the view exists and relays scroll stops to subclasses. The
 * list, swipe layout and empty text must be in the layout, the progress view may be absent, and
 * setLoading, showList and showEmpty need onViewCreated to have run first.
 */
package unnamed

import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welsanor.frsipmobile.scchk.R

/**
 * A list screen with pull to refresh, an empty text and a loading indicator. Subclasses name the
 * list, progress and colour resources and learn of scrolling through onPageScrolled.
 */
abstract class BaseListFragment : Fragment() {
    lateinit var listView: ListView
    lateinit var swipeRefresh: SwipeRefreshLayout
    lateinit var emptyText: TextView
    private var progress: View? = null

    abstract fun getListId(): Int

    abstract fun getProgressId(): Int

    abstract fun getColorId(): Int

    abstract fun getMenuId(): Int

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView = ViewCompat.requireViewById(view, getListId())
        swipeRefresh = ViewCompat.requireViewById(view, R.id.swipe_refresh)
        emptyText = ViewCompat.requireViewById(view, R.id.empty_text)
        // Optional: without it, setLoading only manages the pull spinner.
        progress = view.findViewById(getProgressId())
        swipeRefresh.setColorSchemeResources(getColorId())
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            private var firstVisibleItem = 0
            private var visibleItemCount = 0
            private var totalItemCount = 0

            // A state change carries no positions, so the values from the latest onScroll are
            // passed with it; before any onScroll they are all 0.
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                onPageScrolled(scrollState, firstVisibleItem, visibleItemCount, totalItemCount)
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int,
                                  totalItemCount: Int) {
                this.firstVisibleItem = firstVisibleItem
                this.visibleItemCount = visibleItemCount
                this.totalItemCount = totalItemCount
            }
        })
    }

    open fun onPageScrolled(scrollState: Int, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
    }

    fun setLoading(loading: Boolean) {
        // Hidden during a pull so that only the pull spinner shows: with isRefreshing true,
        // setLoading(true) leaves progress GONE.
        progress?.visibility = if (loading && !swipeRefresh.isRefreshing) View.VISIBLE else View.GONE
        // Ending a load also stops the pull spinner; starting one never starts it.
        if (!loading) swipeRefresh.isRefreshing = false
    }

    fun showList() {
        listView.visibility = View.VISIBLE
        emptyText.visibility = View.GONE
    }

    fun showEmpty() {
        listView.visibility = View.GONE
        emptyText.visibility = View.VISIBLE
    }
}
