/*
 * Binds a list of badges to half-width cells, each showing the badge name and image. Cells are
 * sized once, when created, from the parent's measured width. Each bind grays the image when the
 * badge's award is below its criteria and clears any color filter otherwise, so a recycled cell
 * does not keep a stale gray.
 */
package com.alrafen.sociabatt.adapter

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.model.Badges
import com.alrafen.sociabatt.utilities.Helper

class BadgesProfileAdapter(private var badgesList: List<Badges?>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return (LayoutInflater.from(parent.context).inflate(R.layout.item_badges_init, parent, false)).let {
            // Each cell takes half of the parent's measured width, for example 1080 px gives 540
            // px, so two cells fit side by side; a parent that has not been measured yet gives 0.
            it.layoutParams.width = parent.measuredWidth / 2
            it.requestLayout()
            BadgesProfileHolder(it) }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as BadgesProfileHolder).apply {
            val badgesList = badgesList[position]
            val badges = this@BadgesProfileAdapter.badgesList.toMutableList()
            title.text = badges[position]?.name ?: ""
            imageView.setImageURI(Uri.parse(badges[position]?.image))
            if (badgesList?.award!! < badges[position]?.criteria!!) {
                Helper.setImageGray(imageView)
            } else {
                imageView.clearColorFilter()
            }
        }
    }

    override fun getItemCount(): Int {
        return badgesList.size
    }

    private class BadgesProfileHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.badges_text)
        val imageView: ImageView = view.findViewById(R.id.badges_img)
    }
}
