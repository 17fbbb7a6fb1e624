package com.alrafen.sociabatt.adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.model.Badges

/**
 * Shows each badge's progress, with the award counts kept on the shared badgesList entries, which
 * are rewritten during binding.
 */
class BadgesAchievementAdapter(private val mContext: Context, topicList: List<Badges?>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var badgesList: List<Badges?> = topicList

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_badges_achievement, parent, false)
        return BadgesAchievementsHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val badgesList = badgesList[position]
        val award = badgesList?.tempAward
        var j = 0
        // The bound badge starts at zero and gets its value when the loop below reaches its
        // index; awardTV shows "0" until then.
        badgesList?.award = 0
        val criteriaList = ArrayList<Int>()
        (holder as BadgesAchievementsHolder).title.text = badgesList?.name ?: ""
        holder.badgeDescription.text = String.format("%s", mContext.resources.getString(R.string.lbl_bagdes_description, badgesList?.criteria))
        holder.criticalTV.text = badgesList?.criteria.toString()
        holder.imageView.setImageURI(Uri.parse(badgesList?.image))
        holder.awardTV.text = "0"
        // Criteria are collected in list order, skipping null entries.
        for (badges in this.badgesList) {
            if (badges != null) {
                criteriaList.add(badges.criteria)
            }
        }
        // Each entry whose criteria is at or below tempAward gets award equal to its criteria, and
        // each entry above it gets tempAward itself. Binding stops at the first entry above it
        // that is at or past the bound badge. For example, tempAward 7 with criteria 5, 10, 20
        // gives awards 5, 7 and 7.
        for (element in criteriaList) {
            // With a null tempAward no entry is changed and the texts keep their defaults.
            if (award != null) {
                if (award >= element) {
                    badgesList?.let {
                        this.badgesList[j]?.award = element
                        holder.awardTV.text = it.award.toString()
                        holder.seekBar.max = it.criteria
                        holder.seekBar.progress = it.award
                    }
                } else {
                    badgesList?.let {
                        this.badgesList[j]?.award = award
                        holder.awardTV.text = it.award.toString()
                        holder.seekBar.max = it.criteria
                        holder.seekBar.progress = it.award
                        // Returns from onBindViewHolder once the bound badge has its award, so
                        // later entries keep their previous award.
                        if (j >= position) return
                    }
                }
            }
            j++

        }


    }

    override fun getItemCount(): Int {
        return badgesList.size
    }

    private class BadgesAchievementsHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.badges_text_achievement)
        val imageView: ImageView = view.findViewById(R.id.badges_img_achievement)
        val criticalTV: TextView = view.findViewById(R.id.nb_badges_critical)
        val awardTV: TextView = view.findViewById(R.id.nb_award_init)
        val seekBar: SeekBar = view.findViewById(R.id.progress_bar_award)
        val badgeDescription: TextView = view.findViewById(R.id.badges_text_description)
    }
}
