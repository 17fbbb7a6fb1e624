/*
 * Backs a two-page image pager. setImage stores a URL in a slot and calls notifyDataSetChanged.
 * Because getItemPosition always answers POSITION_NONE, the pager then rebuilds each page, so the
 * new image appears. Each page's view is also the key object that instantiateItem returns.
 */
package com.alrafen.sociabatt.adapter

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView

/**
 * Pages of the full-screen battle images: slot 0 the first image, slot 1 the second. A slot whose
 * image is null shows nothing.
 */
class SwipeAdapter(private val mContext: Context) : PagerAdapter() {
    /**
     * The size is fixed, so getCount is always 2, even while both slots are null.
     */
    private val images = arrayOfNulls<String>(2)

    /**
     * index must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
     */
    fun setImage(url: String?, index: Int) {
        images[index] = url
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return images.size
    }

    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = SimpleDraweeView(mContext)
        imageView.hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
        if (images[position] != null) {
            imageView.setImageURI(Uri.parse(images[position]))
        }
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The object is the view that instantiateItem returned, so it can be removed directly.
        container.removeView(`object` as View)
    }
}
