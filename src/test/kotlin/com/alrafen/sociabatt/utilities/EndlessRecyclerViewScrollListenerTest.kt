package com.alrafen.sociabatt.utilities

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EndlessRecyclerViewScrollListenerTest {

    private class Rows(var count: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(TextView(parent.context)) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        override fun getItemCount() = count
    }

    @Test
    fun asksForTheNextPageOnlyAfterTheListGrew() {
        val context = RuntimeEnvironment.getApplication()
        val manager = LinearLayoutManager(context)
        val list = RecyclerView(context).apply { layoutManager = manager; adapter = Rows(3) }
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 400, 2000)
        val pages = mutableListOf<Int>()
        val listener = object : EndlessRecyclerViewScrollListener(manager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) { pages.add(page) }
        }
        listener.onScrolled(list, 0, 1)
        listener.onScrolled(list, 0, 1)
        assertEquals(listOf(1), pages)
        (list.adapter as Rows).count = 6
        listener.onScrolled(list, 0, 1)
        assertEquals(listOf(1, 2), pages)
        // a refresh starts again at the first page
        listener.resetState()
        listener.onScrolled(list, 0, 1)
        assertEquals(listOf(1, 2, 1), pages)
    }
}
