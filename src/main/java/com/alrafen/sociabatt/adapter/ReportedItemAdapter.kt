/*
 * Binds each Reports entry, by list position, to a row of four text views. The adapter holds no
 * state besides reportsList, so changes to that list appear only after its owner notifies the
 * adapter.
 */
package com.alrafen.sociabatt.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.model.Reports

/**
 * Rows of the user's reports: case number, what was reported, when, and the review status. Taps
 * are handled by the screen's RecyclerTouchListener.
 */
class ReportedItemAdapter(private val reportsList: MutableList<Reports>) :
        RecyclerView.Adapter<ReportedItemAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_reported, parent, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val report = reportsList[position]
        // The case number is passed as a format argument to the lc_case_number string resource.
        holder.caseNumber.text = holder.itemView.resources.getString(R.string.lc_case_number, report.caseNumber)
        holder.title.text = report.reportedItem
        holder.date.text = report.reportedDate
        holder.status.text = report.status
    }

    override fun getItemCount(): Int {
        return reportsList.size
    }

    /**
     * Nested rather than inner, since the holder needs nothing from the adapter.
     */
    class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val caseNumber: TextView = view.findViewById(R.id.report_case)
        val title: TextView = view.findViewById(R.id.report_title)
        val date: TextView = view.findViewById(R.id.report_date)
        val status: TextView = view.findViewById(R.id.report_status)
    }
}
