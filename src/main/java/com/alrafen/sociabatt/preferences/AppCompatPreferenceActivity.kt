/*
 * Lets a PreferenceActivity use AppCompat features such as a support action bar, a Toolbar and
 * AppCompat-styled views. It does this by passing content-view calls, the menu inflater, title
 * changes and lifecycle callbacks to one AppCompatDelegate. getDelegate creates that delegate on
 * first use and returns the same instance afterwards. In onCreate, the view factory is installed
 * before the superclass runs. Subclasses use getSupportActionBar and setSupportActionBar to reach
 * the action bar.
 */
package com.alrafen.sociabatt.preferences

import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceActivity
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar

abstract class AppCompatPreferenceActivity : PreferenceActivity() {

    /**
     * Null until the first getDelegate call; after that it holds the one delegate that every
     * override in this class talks to.
     */
    private var mDelegate: AppCompatDelegate? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // installViewFactory and the delegate's onCreate must run before super.onCreate, so views
        // inflated later already pass through AppCompat's factory.
        getDelegate()?.installViewFactory()
        getDelegate()?.onCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        getDelegate()?.onPostCreate(savedInstanceState)
    }

    fun getSupportActionBar(): ActionBar? {
        return getDelegate()?.getSupportActionBar()
    }

    fun setSupportActionBar(toolbar: Toolbar?) {
        getDelegate()?.setSupportActionBar(toolbar)
    }

    override fun getMenuInflater(): MenuInflater {
        // The assertion cannot fail, because getDelegate assigns mDelegate before it returns it.
        return getDelegate()!!.menuInflater
    }


    /**
     * Content calls go only to the delegate and never to super, so the delegate owns the decor and
     * can host the support action bar.
     */
    override fun setContentView(layoutResID: Int) {
        getDelegate()?.setContentView(layoutResID)
    }

    override fun setContentView(view: View) {
        getDelegate()?.setContentView(view)
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        getDelegate()?.setContentView(view, params)
    }


    override fun addContentView(view: View, params: ViewGroup.LayoutParams) {
        getDelegate()?.addContentView(view, params)
    }

    override fun onPostResume() {
        super.onPostResume()
        getDelegate()?.onPostResume()
    }

    override fun onTitleChanged(title: CharSequence, color: Int) {
        super.onTitleChanged(title, color)
        // Copies the new title into the delegate so the support action bar shows it too.
        getDelegate()?.setTitle(title)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        getDelegate()?.onConfigurationChanged(newConfig)
    }

    override fun onStop() {
        super.onStop()
        getDelegate()?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        getDelegate()?.onDestroy()
    }

    override fun invalidateOptionsMenu() {
        getDelegate()?.invalidateOptionsMenu()
    }

    private fun getDelegate(): AppCompatDelegate? {
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null)
        }
        return mDelegate
    }
}
