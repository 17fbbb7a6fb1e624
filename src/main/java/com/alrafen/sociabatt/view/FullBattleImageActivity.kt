/*
 * Shows the two images of a battle in a swipeable ViewPager. onCreate reads the two image names
 * from the intent extras and passes them to a SwipeAdapter at indexes 0 and 1. It then attaches
 * the adapter and turns on the up button, which closes the screen through
 * supportFinishAfterTransition.
 */
package com.alrafen.sociabatt.view

import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.adapter.SwipeAdapter

class FullBattleImageActivity : BaseActivity() {
    private var b: Bundle? = null
    private var battleFirstImageName: String? = null
    private var battleSecondImageName: String? = null
    private var swipeAdapter: SwipeAdapter? = null
    private var viewPager: ViewPager? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_pager)
        val intent = intent
        b = intent.extras
        // Without extras both names stay null and are still passed to the adapter.
        if (b != null) {
            battleFirstImageName = b!!.getString("battleFirstImageName")
            battleSecondImageName = b!!.getString("battleSecondImageName")
        }
        viewPager = findViewById<View>(R.id.view_pager) as ViewPager?
        swipeAdapter = SwipeAdapter(this)
        swipeAdapter!!.setImage(battleFirstImageName, 0)
        swipeAdapter!!.setImage(battleSecondImageName, 1)
        if (viewPager != null) {
            viewPager!!.setAdapter(swipeAdapter)
        }
        setupActionBar()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Unlike finish, this plays the reverse of a shared-element enter transition when one was
        // used.
        supportFinishAfterTransition()
        return true
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }
}
