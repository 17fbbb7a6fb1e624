package com.alrafen.sociabatt.fragments

import android.view.View

internal class VoteTwoListRetryListener(val listener:VoteTwoListErrorListener,val errorMsg:String?): View.OnClickListener {

    override fun onClick(v: View)
    {
        // Retry asks again for the page that failed.
        listener.fragment.loadVoteTwoList(listener.page)
    }
}
