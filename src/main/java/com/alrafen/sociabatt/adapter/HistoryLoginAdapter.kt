/*
 * Shows a login-history list in a RecyclerView, with one header row at the top and then one row
 * per LoginHistory entry. getItemCount reports the entries plus one, and getItemViewType marks
 * adapter position 0 as the header. onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder maps adapter position p to entry p-1. Counting and binding both read only from
 * filterItem.
 */
package com.alrafen.sociabatt.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.LoginHistory
import com.alrafen.sociabatt.utilities.SessionManager

class HistoryLoginAdapter (private val mContext: Context, private val session: SessionManager, private val loginsList: ArrayList<LoginHistory>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * Starts as the same list object passed to the constructor.
     */
    private var filterItem: List<LoginHistory> = loginsList
    /**
     * Compares the position with TYPE_HEADER, which is 0, so only the first row is the header.
     */
    private fun isHeader(position: Int): Boolean {
        return position == TYPE_HEADER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType comes from getItemViewType, so only the two type constants arrive here, and any
        // other value throws.
        return when(viewType) {
            TYPE_HEADER -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.login_history_header, parent, false)
                val viewHolder = HeaderViewHolder(itemView)
                viewHolder
            }
            TYPE_ITEM -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.login_history_list, parent, false)
                val viewHolder = MyViewHolder(itemView)
                viewHolder
            }
            else -> throw RuntimeException("Could not inflate layout")
        }
    }

    /**
     * Example: with three entries the count is 4, and poss 2 binds filterItem[1]. Each entry row's
     * views are tagged with the entry index, while the header is tagged with the adapter position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, poss: Int) {
        // Row 0 is the header, so list items are shifted by one
        val position = poss - 1
        if (isHeader(poss)) {
        } else if (holder is MyViewHolder) {
            val struct = filterItem[position]
            holder.devicename.text = struct.deviceType
            holder.devicename.tag = position

            holder.timeStamp.text = struct.loginDate
            holder.timeStamp.tag = position
            holder.countryname.text = struct.country
            holder.countryname.tag = position

            val country = filterItem[position].getcountry()
            // If AppController.context is null, the right side is null, so the label is hidden
            // only when the country is also null.
            if (country == AppController.context?.resources?.getString(R.string.lbl_select_country)) {
                holder.countryname.visibility = View.GONE
                holder.dotCountry.visibility = View.GONE
            } else {
                holder.countryname.visibility = View.VISIBLE
                holder.dotCountry.visibility = View.VISIBLE
            }
            val itemView = holder.itemView
            itemView.tag = position
        } else if (holder is HeaderViewHolder) {
            holder.txtheader.tag = poss
        }
    }


    override fun getItemViewType(position: Int): Int {
        return if (isHeader(position)) TYPE_HEADER else TYPE_ITEM
    }

    override fun getItemCount(): Int {
        // The extra one is the header, so an empty list still shows a single header row.
        return filterItem.size + 1
    }

    override fun getFilter(): Filter {
        TODO("Not yet implemented")
    }

    /**
     * Passes the device and country views to AppController's setTypeface once, at creation, when
     * an instance exists, rather than on every bind.
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var devicename: TextView = view.findViewById(R.id.device_name) as TextView
        var countryname: TextView = view.findViewById(R.id.country_name) as TextView
        var timeStamp: TextView = view.findViewById(R.id.login_date) as TextView
        var dotCountry: TextView = view.findViewById(R.id.dotcountry) as TextView

        init {
            AppController.getInstance()?.setTypeface(devicename)
            AppController.getInstance()?.setTypeface(countryname)
        }
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var txtheader: TextView


        init {
            txtheader = itemView.findViewById<View>(R.id.txt_header) as TextView
        }
    }
    /**
     * The constants serve as view types, and TYPE_HEADER also serves as the header's position.
     */
    companion object {
        private val TYPE_HEADER = 0
        private val TYPE_ITEM = 1
    }
}
