/*
 * Shows the voters of a battle's two sides in two swipeable tabs, each titled with a side label
 * and its formatted vote count. All inputs arrive as intent extras: battle id, both counts, battle
 * type and the name of the calling screen. If that name contains "NewSingleBattleActivity", both
 * back and up navigation start that activity again with the same battle id.
 */
package com.alrafen.sociabatt.view

import android.content.Intent
import android.graphics.Color
import android.os.Bundle

import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.fragments.VoteOneListFragment
import com.alrafen.sociabatt.fragments.VoteTwoListFragment
import com.alrafen.sociabatt.utilities.Helper

class VotesListActivity : BaseActivity() {

    private var battleId: String? = null
    private var battleType: String? = null
    private var nameActivity: String? = null
    /**
     * Filled only when the intent has extras. setupViewPager reads both entries, so the extras
     * must be present with numeric counts, or the lateinit access or toLong throws.
     */
    lateinit private var voteCountList: MutableList<String?>
    private var actionBar: ActionBar? = null
    private var tabPosition: Int = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_votes_list)
        setupActionBar()


        val bundle = intent.extras
        if (null != bundle) {
            battleId = bundle.getString("battle_id")
            voteCountList = ArrayList()
            // Index 0 holds the left side's count and index 1 the right side's. The tab order in
            // setupViewPager relies on this.
            voteCountList.add(bundle.getString("vote_sideone_count"))
            voteCountList.add(bundle.getString("vote_sidetwo_count"))
            battleType = bundle.getString("battle_type")
            nameActivity = bundle.getString("nameActivity")

        }


        val viewPager = findViewById(R.id.vote_view_pager) as ViewPager
        setupViewPager(viewPager)

        val tabLayout = findViewById(R.id.tabs) as TabLayout
        tabLayout.setTabTextColors(Color.parseColor("#D3D3D3"), Color.parseColor("#ff6060"))
        // setupWithViewPager creates one tab per page, titled from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                tabPosition = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })

    }

    /**
     * super.onBackPressed finishes this screen before the battle screen is started, so the battle
     * screen replaces it.
     */
    override fun onBackPressed() {

        super.onBackPressed()
        if (null != nameActivity) {
            if (nameActivity!!.contains("NewSingleBattleActivity")) {
                val intent = Intent(this@VotesListActivity, NewSingleBattleActivity::class.java)
                intent.putExtra("battle_id", battleId)
                startActivity(intent)

            }

        }

    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    //Activate back arrow
    override fun onSupportNavigateUp(): Boolean {
        // This mirrors onBackPressed, but here finish is called explicitly after the optional
        // restart.
        if (null != nameActivity) {
            if (nameActivity!!.contains("NewSingleBattleActivity")) {
                val intent = Intent(this@VotesListActivity, NewSingleBattleActivity::class.java)
                intent.putExtra("battle_id", battleId)
                startActivity(intent)

            }

        }

        finish()
        return true
    }

    private fun setupViewPager(viewPager: ViewPager) {

        var title_left_side: CharSequence = ""
        var title_right_side: CharSequence = ""

        val adapter = ViewPagerAdapter(supportFragmentManager)

        // Only "statement" and "image" set labels. Any other type leaves both labels empty, so a
        // title reads like " - " followed by the formatted count.
        if (battleType == "statement") {

            title_left_side = applicationContext.resources.getString(R.string.lbl_vote_statement_left_side)
            title_right_side = applicationContext.resources.getString(R.string.lbl_vote_statement_right_side)


        }
        if (battleType == "image") {

            title_left_side = applicationContext.resources.getString(R.string.lbl_vote_image_left_side)
            title_right_side = applicationContext.resources.getString(R.string.lbl_vote_image_right_side)

        }


        // A left count of "1500" gives the title label + " - " + Helper.formatLongNumber(1500).
        adapter.addFragment(VoteOneListFragment(), "$title_left_side - " + Helper.formatLongNumber(voteCountList[0]!!.toLong()))
        adapter.addFragment(VoteTwoListFragment(), "$title_right_side - " + Helper.formatLongNumber(voteCountList[1]!!.toLong()))
        viewPager.adapter = adapter
    }

    /**
     * Fragments and titles live in two parallel lists, so position n refers to the same page in
     * both.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        /**
         * Pages must be added before the adapter is set on the ViewPager, since getCount reads the
         * list size.
         */
        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitleList[position]
        }
    }

    companion object {

        private val TAG = "VoteListctivity"
    }


}
