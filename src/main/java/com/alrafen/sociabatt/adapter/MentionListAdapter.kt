/*
 * Feeds a list widget with mention suggestions drawn from four parallel lists read at the same
 * position. getCount uses usernameArr's size, so the other lists must be at least that long.
 * getItem returns the username, and getUserId returns the matching id. getView inflates a new row
 * on each call and fills in the name, the italic username and a circular avatar.
 */
package com.alrafen.sociabatt.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.alrafen.sociabatt.R

class MentionListAdapter(
    private val context: Context,
    private val userIdArr: ArrayList<String>,
    private val fullNameArr: ArrayList<String>,
    private val usernameArr: ArrayList<String>,
    private val userProfileImageArr: ArrayList<String>
) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val inflater = LayoutInflater.from(parent?.context)
        // Inflating with a null root means layout params from the row's XML root are not applied
        // to the parent.
        val view = inflater.inflate(R.layout.listview, null, true)
        val tv = view.findViewById<View>(R.id.label) as TextView
        val usernameTv = view.findViewById<View>(R.id.username) as TextView
        val tagUserProfile =
            view.findViewById<View>(R.id.tag_user_profile) as SimpleDraweeView
        
        // Setting roundAsCircle makes the avatar a circle, overriding the 5f corner radius.
        val roundingParams = RoundingParams.fromCornersRadius(5f)
        roundingParams.roundAsCircle = true

        val hierarchy: GenericDraweeHierarchy = tagUserProfile.hierarchy
        hierarchy.roundingParams = roundingParams
        
        tv.text = fullNameArr[position]
        // The font is looked up through ResourcesCompat on every call to getView.
        usernameTv.typeface = ResourcesCompat.getFont(context, R.font.roboto_italic)
        usernameTv.text = usernameArr[position]
        tagUserProfile.setImageURI(userProfileImageArr[position])
        return view
    }

    override fun getItem(position: Int): String {
        return usernameArr[position]
    }

    override fun getCount(): Int {
        return usernameArr.size
    }

    /**
     * Lets callers map a picked position back to the user id at the same index.
     */
    fun getUserId(position: Int): String {
        return userIdArr[position]
    }

    /**
     * The position doubles as the id, so ids shift whenever the lists change.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


}
