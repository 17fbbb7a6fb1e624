/*
 * Shows search results for a query that arrives through an ACTION_SEARCH intent, split across four
 * tabbed fragments, and lets the user set battle filters that are stored through Helper. On
 * creation it reads the query, queues a search-log POST, saves the query as a recent suggestion
 * and sends an analytics search event; then it titles the action bar with the query and builds the
 * pager. The options menu pre-fills a SearchView with the same query and adds a filter item that
 * opens a bottom sheet. Apply and Reset write the filter preferences and relaunch this activity
 * with its own intent; Back and Up clear the filters and return to MainActivity.
 */
package com.alrafen.sociabatt.view

import android.annotation.SuppressLint
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.provider.SearchRecentSuggestions
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.fragments.ImagesSearchFragment
import com.alrafen.sociabatt.fragments.LatestSearchFragment
import com.alrafen.sociabatt.fragments.PeopleSearchFragment
import com.alrafen.sociabatt.fragments.TopSearchFragment
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap

/**
 * Holds the query, the filter sheet's views and the checked filter index, all shared between the
 * menu callbacks and the sheet's listeners.
 */
class SearchResultsActivity : BaseActivity() {
    private var viewPager: ViewPager? = null
    private var tabPosition = 0
    /**
     * Stays empty unless the launching intent is ACTION_SEARCH; otherwise it holds String.valueOf
     * of the extra, so a missing extra becomes the text "null".
     */
    private var query: CharSequence = ""
    private var spCountries: Spinner? = null
    private var spTopics: Spinner? = null
    private var session: SessionManager? = null
    private var searchView: SearchView? = null
    private var mBottomSheetDialog: BottomSheetDialog? = null
    private var radioGroup: RadioGroup? = null
    /**
     * Position of the checked radio button among all children of radioGroup, hidden ones included;
     * the sheet's listener sets it and Apply saves it.
     */
    private var checkedIndex: Int = 0
    private var radioLatest: RadioButton? = null
    private var radioActive: RadioButton? = null
    private var radioExpired: RadioButton? = null
    private var radioWin: RadioButton? = null
    private var radioLoss: RadioButton? = null
    private var radioDraw: RadioButton? = null

    /**
     * Country text that resetFilter stores as the saved country name, alongside position 0.
     */
    private var defaultCountryValue = "Select country"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_results)

        session = SessionManager(applicationContext)

        val intent = intent

        // Only a search intent sets the query, queues the log request, records the suggestion and
        // logs analytics; any other launch leaves query empty.
        if (Intent.ACTION_SEARCH == intent.action) {
            query = java.lang.String.valueOf(getIntent().getStringExtra(SearchManager.QUERY))
            // The task only builds and enqueues a Volley request, so onCreate continues at once
            // and the POST runs on Volley's queue.
            searchLogs().execute()
            // The authority string has to match the recent-suggestions provider the app declares,
            // or the query is not stored where the search UI looks for it.
            val suggestions = SearchRecentSuggestions(this,
                    "com.alrafen.sociabatt.providerModel.MySuggestionProvider", 1)
            suggestions.saveRecentQuery(query.toString(), null)

            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, query.toString())
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, bundle)

        }

        // setupActionBar reads the query extra again and sets it as the title; it changes nothing
        // when there is no action bar.
        setupActionBar()
        viewPager = findViewById(R.id.battle_create_viewpager)
        // The adapter must be in place before setupWithViewPager so the tabs take their labels
        // from getPageTitle.
        setupViewPager(viewPager)
        val tabLayout = findViewById<TabLayout>(R.id.tabs)
        tabLayout.setupWithViewPager(viewPager)

        // Only records the selected tab's position; the listener does not rebuild the menu.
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
     * Two menu resources are inflated into the same menu: the search one, then the one that holds
     * the filter item.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_results_menu, menu)
        val menuItem = menu.findItem(R.id.action_search)
        searchView = menuItem.actionView as SearchView
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager

        // Shrinks the magnifier icon to zero width and removes its drawable, so the search field
        // shows no icon.
        val searchIcon = searchView!!.findViewById<ImageView>(R.id.search_mag_icon)
        searchIcon.adjustViewBounds = true
        searchIcon.maxWidth = 0
        searchIcon.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        searchIcon.setImageDrawable(null)
        searchView!!.setSearchableInfo(searchManager.getSearchableInfo(componentName))

        searchView!!.queryHint = applicationContext.resources.getString(R.string.action_search)
        searchView!!.setIconifiedByDefault(true)
        val searchQuery = query
        // Passing false fills in the text without submitting it again; clearFocus keeps the
        // keyboard closed when the menu appears.
        searchView!!.setQuery(searchQuery, false)
        searchView!!.clearFocus()

        val inflater = menuInflater
        inflater.inflate(R.menu.latest_battle_menu, menu)

        // Returning false lets the click carry on to onOptionsItemSelected, where the filter sheet
        // is built.
        menu.findItem(R.id.action_filter).setOnMenuItemClickListener { false }
        if (viewPager != null) {
            // Page 2 is People in setupViewPager's order; this check runs only while the menu is
            // being built, so it reflects the page shown at that moment.
            if (viewPager!!.currentItem == 2) {
                menu.findItem(R.id.action_filter).isVisible = false
            }
        }
        return true
    }

    /**
     * Up clears the saved filters before returning, so MainActivity opens with the default filter
     * values.
     */
    override fun onSupportNavigateUp(): Boolean {
        resetFilter()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
        return true
    }

    /**
     * Each tap on the filter item builds a new bottom sheet and looks up its views again,
     * replacing the references kept from any earlier sheet.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.action_filter) {

            mBottomSheetDialog = BottomSheetDialog(this)
            val layoutInflaterInstance = layoutInflater
            @SuppressLint("InflateParams") val sheetView = layoutInflaterInstance.inflate(R.layout.item_filter_bottom_sheet, null)
            mBottomSheetDialog!!.setContentView(sheetView)
            mBottomSheetDialog!!.show()

            spCountries = sheetView.findViewById(R.id.bs_list_country)
            spTopics = sheetView.findViewById(R.id.bs_list_topic)
            Helper.getFilterSheetLists(spCountries!!, spTopics!!, this)
            val btApply = sheetView.findViewById<Button>(R.id.bs_button_apply)
            val btReset = sheetView.findViewById<Button>(R.id.bs_button_reset)

            radioLatest = sheetView.findViewById(R.id.bs_latest)
            radioActive = sheetView.findViewById(R.id.bs_active)
            radioExpired = sheetView.findViewById(R.id.bs_expired)
            radioWin = sheetView.findViewById(R.id.bs_win)
            radioLoss = sheetView.findViewById(R.id.bs_loss)
            radioDraw = sheetView.findViewById(R.id.bs_draw)

            // Only Active and Expired stay visible; because indexOfChild still counts GONE
            // children, checkedIndex is a position in the layout and not a count of the buttons
            // shown.
            radioLatest?.visibility = View.GONE
            radioWin?.visibility = View.GONE
            radioLoss?.visibility = View.GONE
            radioDraw?.visibility = View.GONE

            radioGroup = sheetView.findViewById(R.id.bs_radio_group)
            // Converts the checked view id into its child index and repaints the buttons at once,
            // before anything is saved.
            radioGroup?.setOnCheckedChangeListener { _, i ->
                val radioButton = radioGroup?.findViewById<View>(i) as RadioButton?
                checkedIndex = radioGroup?.indexOfChild(radioButton)!!
                updateFilterDesign(checkedIndex, "battles_state")
            }

            // Saves the radio index, the country position, the country name (only when a country
            // is selected) and the topic position, then sends a filter analytics event with those
            // choices.
            btApply.setOnClickListener {

                Helper.savePreferences(KEY_SAVED_RADIO_BUTTON_INDEX, checkedIndex, KEYSHARED_SAVED_RADIO_BUTTON_INDEX)
                Helper.savePrefSpinner(KEY_SAVED_SPINNER_COUNTRY, spCountries!!.selectedItemPosition, KEYSHARED_SAVED_SPINNER_COUNTRY)
                if (spCountries!!.selectedItem != null){
                    Helper.saveSharedPreference(KEY_SAVED_SPINNER_COUNTRY_INDEX, spCountries!!.selectedItem.toString(), KEYSHARED_SAVED_SPINNER_COUNTRY_INDEX )
                }

                Helper.savePrefSpinner(KEY_SAVED_SPINNER_TOPIC_INDEX, spTopics!!.selectedItemPosition, KEYSHARED_SAVED_SPINNER_TOPIC_INDEX)

                mBottomSheetDialog!!.dismiss()

                val bundle = Bundle()
                bundle.putString("battle_case", checkedIndex.toString())
                bundle.putString("country_case", spCountries!!.selectedItem?.toString())
                bundle.putString("topic_case", spTopics!!.selectedItemPosition.toString())
                Helper.setFirebaseLogEvent("battle_filter", bundle)

                // This relaunches with this activity's own intent, so the ACTION_SEARCH action and
                // query extra carry over; the new screen replaces this one.
                startActivity(intent)
                finish()
            }
            // Writes the default values, closes the sheet and relaunches with the same intent,
            // just as Apply does.
            btReset.setOnClickListener {
                resetFilter()
                mBottomSheetDialog!!.dismiss()
                startActivity(intent)
                finish()
            }
            // Runs after the listener is attached, so checking the restored button also sets
            // checkedIndex and repaints the sheet; without a saved choice, Helper's stored value
            // decides which child is checked.
            val radioLastCheckedIndex = Helper.loadPreferences(KEY_SAVED_RADIO_BUTTON_INDEX, KEYSHARED_SAVED_RADIO_BUTTON_INDEX)
            (radioGroup?.getChildAt(radioLastCheckedIndex!!) as RadioButton).isChecked = true

            return true

        }
        return super.onOptionsItemSelected(item)

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY)
        }
    }

    /**
     * Sets the Up arrow and, for search intents, sets the title to the query, assigning query the
     * same value as onCreate.
     */
    private fun setupActionBar() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            if (Intent.ACTION_SEARCH == intent.action) {
                query = java.lang.String.valueOf(getIntent().getStringExtra(SearchManager.QUERY))
                actionBar.title = query
            }
        }
    }

    /**
     * Tab order sets the page indexes: Top 0, Latest 1, People 2, Images 3, which the menu's
     * filter check relies on.
     */
    private fun setupViewPager(viewPager: ViewPager?) {

        val adapter = ViewPagerAdapter(supportFragmentManager)
        adapter.addFragment(TopSearchFragment(), "Top")
        adapter.addFragment(LatestSearchFragment(), "Latest")
        adapter.addFragment(PeopleSearchFragment(), "People")
        adapter.addFragment(ImagesSearchFragment(), "Images")
        viewPager?.adapter = adapter

    }


    /**
     * Keeps fragments and titles in two parallel lists that addFragment extends together, so index
     * n in one list always matches index n in the other.
     */
    inner class ViewPagerAdapter(manager: FragmentManager?) : FragmentPagerAdapter(manager!!) {
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        /**
         * Returns the same instance that was added, not a new fragment for each call.
         */
        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mFragmentTitleList[position]
        }
    }

    /**
     * Each preference is written with a pair of keys, one for the value and one passed as Helper's
     * second key; resetFilter and the Apply listener use the same pairs.
     */
    companion object {
        private const val TAG = "SearchResultsActivity"
        private const val KEY_SAVED_RADIO_BUTTON_INDEX = "SAVED_RADIO_BUTTON_INDEX_SEARCHRESULT"
        private const val KEYSHARED_SAVED_RADIO_BUTTON_INDEX = "SAVEDSHARED_RADIO_BUTTON_INDEX_SEARCHRESULT"
        private const val KEY_SAVED_SPINNER_COUNTRY_INDEX = "KEY_SPINNER_COUNTRY_INDEX_SEARCHRESULT"
        private const val KEYSHARED_SAVED_SPINNER_COUNTRY_INDEX = "KEYSHARED_SPINNER_COUNTRY_INDEX_SEARCHRESULT"
        const val KEY_SAVED_SPINNER_COUNTRY = "KEY_SPINNER_COUNTRY_NAME_SEARCHRESULT"
        const val KEYSHARED_SAVED_SPINNER_COUNTRY = "KEYSHARED_SPINNER_COUNTRY_NAME_SEARCHRESULT"
        const val KEY_SAVED_SPINNER_TOPIC_INDEX = "KEY_SPINNER_TOPIC_INDEX_SEARCHRESULT"
        const val KEYSHARED_SAVED_SPINNER_TOPIC_INDEX = "KEYSHARED_SPINNER_TOPIC_INDEX_SEARCHRESULT"
        const val defaultValue = 0
    }


    /**
     * Greys every button in the chosen group, then marks the one at checkedIndex red with white
     * text; an index with no case leaves them all grey. For example, "battles_state" with index 2
     * highlights Expired, while "battles_state_2" uses indexes 1 to 3 for Win, Loss and Draw.
     */
    private fun updateFilterDesign(checkedIndex: Int, type: String) {
        if (type == "battles_state") {
            radioLatest?.setBackgroundResource(R.drawable.background_gray)
            radioActive?.setBackgroundResource(R.drawable.background_gray)
            radioExpired?.setBackgroundResource(R.drawable.background_gray)
            radioLatest?.setTextColor(ContextCompat.getColor(this, R.color.gray))
            radioActive?.setTextColor(ContextCompat.getColor(this, R.color.gray))
            radioExpired?.setTextColor(ContextCompat.getColor(this, R.color.gray))

            when (checkedIndex) {
                0 -> {
                    radioLatest?.setBackgroundResource(R.drawable.bg_red)
                    radioLatest?.setTextColor(ContextCompat.getColor(this, R.color.white))
                }
                1 -> {
                    radioActive?.setBackgroundResource(R.drawable.bg_red)
                    radioActive?.setTextColor(ContextCompat.getColor(this, R.color.white))
                }
                2 -> {
                    radioExpired?.setBackgroundResource(R.drawable.bg_red)
                    radioExpired?.setTextColor(ContextCompat.getColor(this, R.color.white))
                }
            }
        }
        if (type == "battles_state_2") {
            radioWin?.setBackgroundResource(R.drawable.background_gray)
            radioLoss?.setBackgroundResource(R.drawable.background_gray)
            radioDraw?.setBackgroundResource(R.drawable.background_gray)
            radioWin?.setTextColor(ContextCompat.getColor(this, R.color.gray))
            radioLoss?.setTextColor(ContextCompat.getColor(this, R.color.gray))
            radioDraw?.setTextColor(ContextCompat.getColor(this, R.color.gray))

            when (checkedIndex) {
                1 -> {
                    radioWin?.setBackgroundResource(R.drawable.bg_red)
                    radioWin?.setTextColor(ContextCompat.getColor(this, R.color.white))
                }
                2 -> {
                    radioLoss?.setBackgroundResource(R.drawable.bg_red)
                    radioLoss?.setTextColor(ContextCompat.getColor(this, R.color.white))
                }
                3 -> {
                    radioDraw?.setBackgroundResource(R.drawable.bg_red)
                    radioDraw?.setTextColor(ContextCompat.getColor(this, R.color.white))
                }
            }
        }
    }

    /**
     * super.onBackPressed runs first, then the filters are cleared and MainActivity is started, as
     * Up does.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        resetFilter()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }



    /**
     * Runs doInBackground off the main thread, but the work there is only building and queueing
     * the request; Volley performs the network call and delivers the callbacks.
     */
    private inner class searchLogs : AsyncTask<Void?, Void?, Void?>() {
        override fun doInBackground(vararg param: Void?): Void? {

            val strReq: StringRequest = object : StringRequest(Method.POST,
                    AppConfig.URL_SEARCH, { response ->
                try {
                    val jsonObject = JSONObject(response)
                    val error = jsonObject.getBoolean("error")
                    // Check for error node in json
                    if (error) {
                        jsonObject.getString("error_msg")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }, Response.ErrorListener { error: VolleyError? ->
                val errorMsg = Helper.volleyHandlerErrors(error!!)

                Helper.showSnackBar(this@SearchResultsActivity, errorMsg, Snackbar.LENGTH_LONG, "action", applicationContext.resources.getString(R.string.lbl_retry)) {
                }
            }) {

                // Sends the query as keyword, the session's user id as uid and a fixed post_type;
                // the cast holds because query is only ever given String values.
                override fun getParams(): Map<String, String> {
                    val params: MutableMap<String, String> = HashMap()
                    params["keyword"] = query as String
                    params["uid"] = session!!.userId.toString()
                    params["post_type"] = "search_logs"
                    return params
                }

            }
            // Turns off response caching and sets an initial timeout of 0 ms, with Volley's
            // default retry count and backoff multiplier.
            strReq.setShouldCache(false)
            strReq.retryPolicy = DefaultRetryPolicy(
                    0,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            // When AppController.getInstance() returns null, the safe call skips the request and
            // nothing is sent.
            AppController.getInstance()?.addToRequestQueue(strReq, "req_saving_search_logs")

            return null
        }

    }

    /**
     * Restores the defaults: radio index 0, country and topic positions 0, and defaultCountryValue
     * as the saved country name.
     */
    private fun resetFilter() {

        Helper.savePreferences(KEY_SAVED_RADIO_BUTTON_INDEX, defaultValue, KEYSHARED_SAVED_RADIO_BUTTON_INDEX)
        Helper.savePrefSpinner(KEY_SAVED_SPINNER_COUNTRY, defaultValue, KEYSHARED_SAVED_SPINNER_COUNTRY)
        Helper.saveSharedPreference(KEY_SAVED_SPINNER_COUNTRY_INDEX, defaultCountryValue, KEYSHARED_SAVED_SPINNER_COUNTRY_INDEX )
        Helper.savePrefSpinner(KEY_SAVED_SPINNER_TOPIC_INDEX, defaultValue, KEYSHARED_SAVED_SPINNER_TOPIC_INDEX)

    }

}
